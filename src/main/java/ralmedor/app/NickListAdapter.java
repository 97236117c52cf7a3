/*
 * List adapter that shows each nick with a layout chosen by its state byte. It records in
 * lastNicks which rows have been drawn as online. nicks and states are parallel arrays supplied by
 * the caller, and lastNicks is created with the same length as nicks. ItemClickListener reads
 * lastNicks to decide whether a tapped row gets a menu.
 */
package ralmedor.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import p.alpemixtest8.R;

public class NickListAdapter extends BaseAdapter {
	private LayoutInflater inflater;
        String [] nicks,lastNicks;
        byte [] states;
        Context context;
        
	public NickListAdapter(Context context,String [] nicks,byte [] states) {
                inflater=LayoutInflater.from(context);
                this.nicks=nicks;
                this.states=states;
                this.context=context;
                
                // Every slot starts as "", which ItemClickListener treats as not tappable until
                // getView fills it in.
                lastNicks=new String[nicks.length];
                for(int i=0;i<lastNicks.length;i++) {
                   lastNicks[i]="";
                }
	}

	/**
	 * The count comes from nicks alone, so states must be at least as long as nicks.
	 */
	public int getCount() {
           return this.nicks.length;
	}

	/**
	 * Returns the position itself rather than the nick at that position.
	 */
	public Object getItem(int position) {
           return position;
	}

	public long getItemId(int position) {
           return position;
	}

	/**
	 * A new view is inflated on every call, and the incoming convertView is never reused. States 0
	 * to 5 pick the layout: 0 nick_offline, 1 nick, 2 and 3 nick with the light_busy or light_out
	 * image, 4 grup and 5 ustgrup. A state outside 0 to 5 leaves holder null, so the setText below
	 * throws NullPointerException.
	 */
	public View getView(int position,View convertView,ViewGroup parent) {
                NickViewHolder holder=null;
                
                if(states[position]==0) {
		convertView = inflater.inflate(R.layout.nick_offline,null);
                holder = new NickViewHolder(this);
                holder.nickView=(TextView)convertView.findViewById(R.id.text_nick_off);
                convertView.setTag(holder);
                } else
                if(states[position]==1) {
		  convertView = inflater.inflate(R.layout.nick,null);
                holder = new NickViewHolder(this);
                holder.nickView=(TextView)convertView.findViewById(R.id.text_nick_on);
                convertView.setTag(holder);
                } else
                if(states[position]==2) {
		convertView = inflater.inflate(R.layout.nick,null);
                holder = new NickViewHolder(this);
                holder.nickView=(TextView)convertView.findViewById(R.id.text_nick_on);
                holder.lightView=(ImageView)convertView.findViewById(R.id.online_light);
                holder.lightView.setImageResource(R.drawable.light_busy);
                convertView.setTag(holder);
                } else
                if(states[position]==3) {
		convertView = inflater.inflate(R.layout.nick,null);
                holder = new NickViewHolder(this);
                holder.nickView=(TextView)convertView.findViewById(R.id.text_nick_on);
                holder.lightView=(ImageView)convertView.findViewById(R.id.online_light);
                holder.lightView.setImageResource(R.drawable.light_out);
                convertView.setTag(holder);
                } else
                if(states[position]==4) {
		convertView = inflater.inflate(R.layout.grup,null);
                holder = new NickViewHolder(this);
                holder.nickView=(TextView)convertView.findViewById(R.id.text_grup);
                convertView.setTag(holder);
                } else
                if(states[position]==5) {
		convertView = inflater.inflate(R.layout.ustgrup,null);
                holder = new NickViewHolder(this);
                holder.nickView=(TextView)convertView.findViewById(R.id.text_ustgrup);
                convertView.setTag(holder);
                }
                
                holder.nickView.setText(nicks[position]);
                
                // Only states 1, 2 and 3 copy the nick into lastNicks. A recorded row keeps its
                // entry even if its state later changes to 0, 4 or 5.
                if(states[position]==1 || states[position]==2 || states[position]==3) {
                  lastNicks[position]=nicks[position];
                }
                
		holder.nickView.setText(nicks[position]);
		return convertView;
	}
}
