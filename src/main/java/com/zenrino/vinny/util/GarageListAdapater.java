package com.zenrino.vinny.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrino.vinny.R;
import com.zenrino.vinny.model.Vehicle;

import java.util.Comparator;
import java.util.List;

/**
 * Binds one vehicle per row and reports taps and horizontal swipes to the handler as messages:
 * what=1 for a click, what=2 for a swipe.
 */
public class GarageListAdapater extends ArrayAdapter<Vehicle>{
	
	private Context _context = null;
	private int _layoutResourceId = 0;
	private List<Vehicle> _data = null;
	private Handler _swipeClickHandler = null;
	
	//if the distance travel less that this value we ignore the drag
	private int REL_IGNORE_DISTANCE;
	//we consider swipe if the distance by >x< is greater than this
	private int REL_SWIPE_MIN_DISTANCE;
	//we consider swipe if the distance by >y< is lesser than this
	private int REL_SWIPE_MAX_OFF_PATH;
	
	public GarageListAdapater (Context context, int layoutResourceId, List<Vehicle> objects,
            Handler swipeClickHandler){
		
		super(context, layoutResourceId, objects);
		
		this._layoutResourceId = layoutResourceId;
		this._context = context;
		this._data = objects;
		this._swipeClickHandler = swipeClickHandler;
		
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// Converts dp to px, rounding to nearest. At densityDpi 320: 20 dp gives 40 px, 120 gives
		// 240, and 250 gives 500.
		REL_IGNORE_DISTANCE = (int) (20 * dm.densityDpi / 160.0f +0.5f);
		REL_SWIPE_MIN_DISTANCE = (int) (120 * dm.densityDpi / 160.0f +0.5f);
		REL_SWIPE_MAX_OFF_PATH = (int) (250 * dm.densityDpi / 160.0f +0.5f);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		VehicleHolder holder = null;

		// Inflating needs _context to be an Activity; any other Context fails the cast.
		if (row == null) {
			/* none cached available */
			LayoutInflater inflater = ((Activity) _context).getLayoutInflater();
			row = inflater.inflate(_layoutResourceId, parent, false);

			/* build a holder object */
			holder = new VehicleHolder();
			holder.image_holder = (ImageView) row.findViewById(R.id.garage_list_icon);
			holder.image_border = (ImageView) row.findViewById(R.id.garage_list_border);
			holder.image_no_cars = (ImageView) row.findViewById(R.id.garage_list_no_cars);
			holder.title = (TextView) row.findViewById(R.id.garage_list_title);
			holder.style = (TextView) row.findViewById(R.id.garage_list_style);
			holder.vin = (TextView) row.findViewById(R.id.garage_list_vin);
			holder.root = (LinearLayout) row.findViewById(R.id.garage_list_root);

			/* save the Holder object in the tag */
			row.setTag(holder);
		}
		else{
			holder = (VehicleHolder) row.getTag();
		}

		// position must lie within _data, which is the same list handed to super.
		Vehicle v = _data.get(position);
		
		// Rows are recycled, so the vehicle is rebound on every call; the touch listener reports
		// whichever vehicle the row shows at touch time.
		holder.vehicle = v;//save the vehicle

		holder.title.setText(v.getTitle());
		holder.style.setText(v.getStyle());
		String vinLabel = String.format("VIN: %s", v.getVin());
		holder.vin.setText(vinLabel);

		/* if the bitmap is null -> we use placeholder */
		Bitmap bmp = v.getPhotoBitmap();
		if (bmp == null){
			// INVISIBLE rather than GONE keeps the photo slots in the layout, so rows without a
			// photo keep their size.
			holder.image_holder.setVisibility(View.INVISIBLE);
			holder.image_border.setVisibility(View.INVISIBLE);
			holder.image_no_cars.setVisibility(View.VISIBLE);
		}
		else{
			holder.image_holder.setVisibility(View.VISIBLE);
			holder.image_border.setVisibility(View.VISIBLE);
			holder.image_no_cars.setVisibility(View.INVISIBLE);
			holder.image_holder.setImageBitmap(bmp);
		}
		
		/* determine the background color based on the position 
		 * first entry
		 * last entry
		 * everythig in between
		 * */
		if (position == 0 && _data.size()>1){
			// First of several rows; a single row falls through to the solo drawables below.
			holder.bkgUp = R.drawable.button_background_details_top;
			holder.bkgDown = R.drawable.button_background_details_top_white;
		}
		else if (position == 0){
			holder.bkgUp = R.drawable.button_background_details_solo;
			holder.bkgDown = R.drawable.button_background_details_solo_white;
		}
		else if ( (position+1) == _data.size()){
			holder.bkgUp = R.drawable.button_background_details_bottom;
			holder.bkgDown = R.drawable.button_background_details_bottom_white;
		}
		else{
			holder.bkgUp = R.drawable.button_background_details_middle;
			holder.bkgDown = R.drawable.button_background_details_middle_white;
		}
		
		// Resets the background, since a recycled row may have been left in its pressed state.
		holder.root.setBackgroundResource(holder.bkgUp);

		row.setPadding(0, 0, 0, 0);
		
		/* On touch listener; we try to determine if the user wants to swipe or click */
		row.setOnTouchListener(new View.OnTouchListener() {
			
			/* last pos start for x,y */
			float _startPosX = 0.0f;
			float _startPoxY = 0.0f;
			//did we move ?
			boolean _dragging = true;
			// A new listener replaces the old one on each bind, so position state starts fresh.
			// _dragging starts true, and every UP sets it false; after that, only a MOVE past
			// REL_IGNORE_DISTANCE sets it true again.
			@Override
			public boolean onTouch(final View v, MotionEvent event) {
				VehicleHolder holder = (VehicleHolder) v.getTag();
				
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					holder.root.setBackgroundResource(holder.bkgDown);
					holder.root.getBackground().invalidateSelf();
					//save pos
					_startPosX = event.getX();
					_startPoxY = event.getY();
					// Returning true on DOWN is what makes the later MOVE and UP events arrive
					// here.
					return true;
				} else if (event.getAction() == MotionEvent.ACTION_UP){
					//dragging and it is x amount
					if(_dragging && 
							Math.abs(_startPosX - event.getX()) > REL_SWIPE_MIN_DISTANCE &&
							Math.abs(_startPoxY - event.getY()) < REL_SWIPE_MAX_OFF_PATH){
						
						// Swipe means more than REL_SWIPE_MIN_DISTANCE across and less than
						// REL_SWIPE_MAX_OFF_PATH down. At 320 dpi that is over 240 px across and
						// under 500 px down.
						_dragging = false;
						
						//on swipe!!
						onItemSwipe(holder.vehicle);
						
						holder.root.setBackgroundResource(holder.bkgUp);
						holder.root.getBackground().invalidateSelf();
					}
					else{
						_dragging = false;
						
						//on click!!
						onItemClick(holder.vehicle);
						
						// The view and drawable are captured now because the holder may be rebound
						// before the delayed restore runs.
						final View subView = holder.root;
						final int bkg = holder.bkgUp;
						Runnable action = new Runnable() {
						    @Override
						    public void run() {
						    	subView.setBackgroundResource(bkg);
						    	subView.getBackground().invalidateSelf();
						    }
						};
						// Keeps the pressed background for 100 ms so the tap is visible.
						v.postDelayed(action, 100L);
						
					}
					return true;
					
				} else if (event.getAction() == MotionEvent.ACTION_CANCEL){
					// CANCEL can still count as a swipe, but only if no UP has reset _dragging
					// since the last qualifying MOVE.
					holder.root.setBackgroundResource(holder.bkgUp);
					holder.root.getBackground().invalidateSelf();
					if(_dragging){
						
						if(Math.abs(_startPoxY - event.getY()) > REL_SWIPE_MAX_OFF_PATH){
							//we dragging but off path
							//drop current processing
							return false;
						}
						
						if(Math.abs(_startPosX - event.getX()) > REL_SWIPE_MIN_DISTANCE){
							//we travel long big enough
							//this is a swipe
							
							onItemSwipe(holder.vehicle);
							
							return true;
							
						}
					}
					
					_dragging = false;
					
				} else if (event.getAction() == MotionEvent.ACTION_MOVE){
					if(Math.abs(_startPosX - event.getX()) > REL_IGNORE_DISTANCE ||
							Math.abs(_startPoxY - event.getY()) > REL_IGNORE_DISTANCE ){
						
						_dragging = true;
					}
				}
				
			    return false;
		    }
		});

		return row;
	}

	/**
	 * on vehicle item click
	 * @param v vehlce
	 */
	private void onItemClick(Vehicle v){
		// With no handler, clicks are dropped.
		if (_swipeClickHandler != null){
			Message msg = new Message();
			msg.what = 1;
			msg.obj = v;
			_swipeClickHandler.sendMessage(msg);
		}
	}
	
	/**
	 * on vehicle item swipe
	 * @param v vehicle
	 */
	private void onItemSwipe(Vehicle v){
		if (_swipeClickHandler != null){
			Message msg = new Message();
			msg.what = 2;
			msg.obj = v;
			_swipeClickHandler.sendMessage(msg);
		}
	}
	
	@Override
	public void sort(Comparator<? super Vehicle> comparator) {
		super.sort(comparator);
	}
	
	static class VehicleHolder {
		ImageView image_holder;
		ImageView image_border;
		ImageView image_no_cars;
		TextView title;
		TextView style;
		TextView vin;
		LinearLayout root;
		
		int bkgUp;
		int bkgDown;
		
		Vehicle vehicle;
	}
}
