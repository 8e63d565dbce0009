package com.zenrino.vinny.util;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zenrino.vinny.model.ImageRef;

/**
 * Shows one image file whose path travels in the fragment arguments.
 */
public final class ImageFragment extends Fragment {
    public static final String KEY = "path_key";
    
    //image id
    final int imgid = 453897;
    
    private String _path = null;
    private ImageView _img = null;
    private Bitmap _bmp  = null;
    
    /**
     * Factory method for this fragment class. Constructs a new fragment for the
     * given image reference.
     */
    public static ImageFragment newInstance(ImageRef imgRef) {
        ImageFragment f = new ImageFragment();

        Bundle args = new Bundle();
        // Keeping the path in the arguments lets a recreated fragment find it again in onCreate.
        args.putString(KEY, imgRef.getFilePath());
        f.setArguments(args);

        return f;
    }

    /**
     * When creating, retrieve this instance's image path from its arguments.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        
        // Without arguments, _path stays null.
        if (args != null && args.containsKey(KEY)){
        	_path = args.getString(KEY);
        }
    }

    /**
     * The Fragment's UI is a centered image view showing the image at the path.
     */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// create image view
		_img = new ImageView(this.getActivity());
		
		// set view id
		_img.setId(imgid);
		
		// get bitmap
		_bmp =  ImageUtil.getOrientatedBitmap(_path, 640);
		//set bitmap
		_img.setImageBitmap(_bmp);
		
		//set default scale type to fitcenter
		_img.setScaleType(ImageView.ScaleType.FIT_CENTER);
		
		//set full width and hight
		ViewGroup.LayoutParams lay = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		_img.setLayoutParams(lay);
		
		//create layout
		LinearLayout layout = new LinearLayout(this.getActivity());
		layout.setGravity(Gravity.CENTER);
		layout.addView(_img);
		
		return layout;
	}

	/*
	 * dispose all objects
	 */
	@Override
	public void onDestroyView() {
		//image no longer on gui
		_img.setImageBitmap(null);
		
		//recycle bitmap
		if (_bmp != null){
			// The view's reference is cleared above first, so it never draws a recycled bitmap.
			_bmp.recycle();
		}
		
		_bmp = null;
		
		_img = null;
		
		//invoke super
		super.onDestroyView();
	}
  
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	outState.putString(KEY, _path);
    	super.onSaveInstanceState(outState);
        this.setUserVisibleHint(true);
    }
    
    /**
     * Returns the path 
     * @return image path
     */
    public String getPath(){
    	return _path;
    }

	/**
	 * Needs arguments set, as newInstance does. This changes only the path; the shown image
	 * changes on the next onCreateView.
	 */
	public void update(ImageRef imgRef) {
		_path = imgRef.getFilePath();
        Bundle args = getArguments();
        args.putString(KEY, _path);
	}
}
