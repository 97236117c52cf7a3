/*
 * Holds the views of one nick row; lightView is set only for rows in states 2 and 3.
 */
package ralmedor.app;

import android.widget.ImageView;
import android.widget.TextView;

class NickViewHolder {
   TextView nickView;
   ImageView lightView;
   final NickListAdapter adapter;

   NickViewHolder(NickListAdapter a) {
      this.adapter=a ;
      
   }
}
