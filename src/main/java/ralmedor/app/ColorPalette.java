/*
 * Fills a caller-supplied int array with a fixed 256-entry colour table. The object itself keeps
 * nothing, so it is constructed only for its effect on the array passed in.
 */
package ralmedor.app;

/**
 * Has no fields and no members besides the constructor, so an instance carries no state once
 * built.
 */
public class ColorPalette {
    /**
     * Writes indices 0 through 255 in ascending order, each exactly once, as literal 32-bit colour
     * ints. The array must hold at least 256 entries. A shorter array throws
     * ArrayIndexOutOfBoundsException at the first missing index, after the earlier entries have
     * already been overwritten. A null array throws NullPointerException before any write. In a
     * longer array, entries past 255 are left untouched.
     */
    public ColorPalette(int [] rgb) {
          // The indices 00 to 07 are octal literals because of the leading zero. For these digits
          // they equal their decimal values, but the style cannot continue: 08 and 09 are not
          // valid Java literals.
          rgb[00]=0xff000000;
          rgb[01]=0xff840000;
          rgb[02]=0xff008200;
          rgb[03]=0xff848200;
          rgb[04]=0xff000084;
          rgb[05]=0xff840084;
          rgb[06]=0xff008284;
          rgb[07]=0xffc6c3c6;

          // From index 8 on, the indices are plain decimal, which continues the run of 00 to 07
          // without a gap.
          rgb[8]=0xffc6dfc6;

          rgb[9]=0xffa5cbf7;

          // Every value in the table starts with the byte 0xff. In Android's ARGB int layout that
          // top byte is alpha, so each entry is fully opaque.
          rgb[10]=0xff000031;
          rgb[11]=0xff310000;
          rgb[12]=0xff310031;
          rgb[13]=0xff003031;
          rgb[14]=0xff101410;
          rgb[15]=0xff181c18;
          rgb[16]=0xff212021;
          rgb[17]=0xff292829;
          rgb[18]=0xff525552;
          rgb[19]=0xff4a4d4a;
          rgb[20]=0xff424142;
          
          rgb[21]=0xff393839;
          rgb[22]=0xffff7d84;
          rgb[23]=0xffff5152;
          rgb[24]=0xffd60094;
          rgb[25]=0xffceefff;

          rgb[26]=0xffefd7c6;
          rgb[27]=0xffe7e7d6;
          rgb[28]=0xffadaa94;
          rgb[29]=0xff31ff00;

          rgb[30]=0xff630000;

          rgb[31]=0xff9c0000;

          rgb[32]=0xffce0000;

          rgb[33]=0xff003000;

          rgb[34]=0xff313000;

          rgb[35]=0xff633000;

          rgb[36]=0xff9c3000;

          rgb[37]=0xffce3000;

          rgb[38]=0xffff3000;

          rgb[39]=0xff006500;

          rgb[40]=0xff316500;

          rgb[41]=0xff636500;

          rgb[42]=0xff9c6500;

          rgb[43]=0xffce6500;

          rgb[44]=0xffff6500;

          rgb[45]=0xff009a00;

          rgb[46]=0xff319a00;

          rgb[47]=0xff639a00;

          rgb[48]=0xff9c9a00;

          rgb[49]=0xffce9a00;

          rgb[50]=0xffff9a00;

          rgb[51]=0xff00cf00;

          rgb[52]=0xff31cf00;

          rgb[53]=0xff63cf00;

          rgb[54]=0xff9ccf00;

          rgb[55]=0xffcecf00;

          rgb[56]=0xffffcf00;

          rgb[57]=0xff63ff00;

          rgb[58]=0xff9cff00;

          rgb[59]=0xffceff00;

          rgb[60]=0xff00ff31;

          rgb[61]=0xff3100ff;

          rgb[62]=0xff630031;

          rgb[63]=0xff9c0031;

          rgb[64]=0xffce0031;

          rgb[65]=0xffff0031;

          rgb[66]=0xff0030ff;

          rgb[67]=0xff313031;

          rgb[68]=0xff633031;

          rgb[69]=0xff9c3031;

          rgb[70]=0xffce3031;

          rgb[71]=0xffff3031;

          rgb[72]=0xff006531;

          rgb[73]=0xff316531;

          rgb[74]=0xff636531;

          rgb[75]=0xff9c6531;

          rgb[76]=0xffce6531;

          rgb[77]=0xffff6531;

          rgb[78]=0xff009a31;

          rgb[79]=0xff319a31;

          rgb[80]=0xff639a31;

          rgb[81]=0xff9c9a31;

          rgb[82]=0xffce9a31;

          rgb[83]=0xffff9a31;

          rgb[84]=0xff00cf31;

          rgb[85]=0xff31cf31;

          rgb[86]=0xff63cf31;

          rgb[87]=0xff9ccf31;

          rgb[88]=0xffcecf31;

          rgb[89]=0xffffcf31;

          rgb[90]=0xff31ff31;

          rgb[91]=0xff63ff31;

          rgb[92]=0xff9cff31;

          rgb[93]=0xffceff31;

          rgb[94]=0xffffff31;

          rgb[95]=0xff000063;

          rgb[96]=0xff310063;

          rgb[97]=0xff630063;

          rgb[98]=0xff9c0063;

          rgb[99]=0xffce0063;

          rgb[100]=0xffff0063;

          rgb[101]=0xff003063;

          rgb[102]=0xff313063;

          rgb[103]=0xff633063;

          rgb[104]=0xff9c3063;

          rgb[105]=0xffce3063;

          rgb[106]=0xffff3063;

          rgb[107]=0xff006563;

          rgb[108]=0xff316563;

          rgb[109]=0xff636563;

          rgb[110]=0xff9c6563;

          rgb[111]=0xffce6563;

          rgb[112]=0xff009a63;

          rgb[113]=0xff319a63;

          rgb[114]=0xff639a63;

          rgb[115]=0xff9c9a63;

          rgb[116]=0xffce9a63;

          rgb[117]=0xffff9a63;

          rgb[118]=0xff00cf63;

          rgb[119]=0xff31cf63;

          rgb[120]=0xff9ccf63;

          rgb[121]=0xffcecf63;

          rgb[122]=0xffffcf63;

          rgb[123]=0xff00ff63;

          rgb[124]=0xff31ff63;

          rgb[125]=0xff9cff63;

          rgb[126]=0xffceff63;

          rgb[127]=0xffff00ce;

          rgb[128]=0xffce00ff;

          rgb[129]=0xff009a9c;

          rgb[130]=0xff9c309c;

          rgb[131]=0xff9c009c;

          rgb[132]=0xffce009c;

          rgb[133]=0xff00009c;

          rgb[134]=0xff31309c;

          rgb[135]=0xff63009c;

          rgb[136]=0xffce309c;

          rgb[137]=0xffff009c;

          rgb[138]=0xff00659c;

          rgb[139]=0xff31659c;

          rgb[140]=0xff63309c;

          rgb[141]=0xff9c659c;

          rgb[142]=0xffce659c;

          rgb[143]=0xffff309c;

          rgb[144]=0xff319a9c;

          rgb[145]=0xff639a9c;

          rgb[146]=0xff9c9a9c;

          rgb[147]=0xffce9a9c;

          rgb[148]=0xffff9a9c;

          rgb[149]=0xff00cf9c;

          rgb[150]=0xff31cf9c;

          rgb[151]=0xff63cf63;

          rgb[152]=0xff9ccf9c;

          rgb[153]=0xffcecf9c;

          rgb[154]=0xffffcf9c;

          rgb[155]=0xff00ff9c;

          rgb[156]=0xff31ff9c;

          rgb[157]=0xff63cf9c;

          rgb[158]=0xff9cff9c;

          rgb[159]=0xffceff9c;

          rgb[160]=0xffffff9c;

          rgb[161]=0xff0000ce;

          rgb[162]=0xff31009c;

          rgb[163]=0xff6300ce;

          rgb[164]=0xff9c00ce;

          rgb[165]=0xffce00ce;

          rgb[166]=0xff00309c;

          rgb[167]=0xff3130ce;

          rgb[168]=0xff6330ce;

          rgb[169]=0xff9c30ce;

          rgb[170]=0xffce30ce;

          rgb[171]=0xffff30ce;

          rgb[172]=0xff0065ce;

          rgb[173]=0xff3165ce;

          rgb[174]=0xff63659c;

          rgb[175]=0xff9c65ce;

          rgb[176]=0xffce65ce;

          rgb[177]=0xffff659c;

          rgb[178]=0xff009ace;

          rgb[179]=0xff319ace;

          rgb[180]=0xff639ace;

          rgb[181]=0xff9c9ace;

          rgb[182]=0xffce9ace;

          rgb[183]=0xffff9ace;

          rgb[184]=0xff00cfce;

          rgb[185]=0xff31cfce;

          rgb[186]=0xff63cfce;

          rgb[187]=0xff9ccfce;

          rgb[188]=0xffcecfce;

          rgb[189]=0xffffcfce;

          rgb[190]=0xff00ffce;

          rgb[191]=0xff31ffce;

          rgb[192]=0xff63ff9c;
          
          rgb[193]=0xff9cffce;
          
          rgb[194]=0xffceffce;
          rgb[195]=0xffffffce;
          rgb[196]=0xff3100ce;
          rgb[197]=0xff6300ff;
          rgb[198]=0xff9c00ff;
          rgb[199]=0xff0030ce;
          rgb[200]=0xff3130ff;
          rgb[201]=0xff6330ff;
          rgb[202]=0xff9c30ff;
          rgb[203]=0xffce30ff;
          rgb[204]=0xffff30ff;
          rgb[205]=0xff0065ff;
          rgb[206]=0xff3165ff;
          rgb[207]=0xff6365ce;
          rgb[208]=0xff9c65ff;
          rgb[209]=0xffce65ff;
          rgb[210]=0xffff65ce;
          rgb[211]=0xff009aff;
          rgb[212]=0xff319aff;
          rgb[213]=0xff639aff;
          rgb[214]=0xff9c9aff;
          rgb[215]=0xffce9aff;
          rgb[216]=0xffff9aff;
          rgb[217]=0xff00cfff;
          rgb[218]=0xff31cfff;
          rgb[219]=0xff63cfff;
          rgb[220]=0xff9ccfff;
          rgb[221]=0xffcecfff;
          rgb[222]=0xffffcfff;
          rgb[223]=0xff31ffff;
          rgb[224]=0xff63ffce;
          rgb[225]=0xff9cffff;
          rgb[226]=0xffceffff;
          rgb[227]=0xffff6563;
          rgb[228]=0xff63ff63;
          rgb[229]=0xffffff63;
          rgb[230]=0xff6365ff;
          rgb[231]=0xffff65ff;
          rgb[232]=0xff63ffff;
          rgb[233]=0xffa50021;
          rgb[234]=0xff5a5d5a;
          rgb[235]=0xff737573;
          rgb[236]=0xff848684;
          rgb[237]=0xff949694;
          rgb[238]=0xffcecbce;
          rgb[239]=0xffb5b2b5;
          rgb[240]=0xffd6d7d6;
          rgb[241]=0xffdedfde;
          rgb[242]=0xffe7e3e7;
          rgb[243]=0xffefebef;
          rgb[244]=0xfff7f3f7;
          rgb[245]=0xfffffbff;
          rgb[246]=0xfffffbf7;
          rgb[247]=0xffa5a2a5;
          rgb[248]=0xff848284;
          rgb[249]=0xffff0000;
          rgb[250]=0xff00ff00;
          rgb[251]=0xffffff00;
          rgb[252]=0xff0000ff;
          rgb[253]=0xffff00ff;
          rgb[254]=0xff00ffff;
          // This last write, at index 255, is the one that sets the required array length at 256.
          rgb[255]=0xffffffff;
    }
}
