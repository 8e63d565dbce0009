package com.zenrino.vinny;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import com.zenrino.vinny.core.CoreApp;
import com.zenrino.vinny.model.Garage;
import com.zenrino.vinny.util.FlurryUtil;
import com.zenrino.vinny.util.Reviewer;

/**
 * An activity representing a list of Vehicles. This activity has different
 * presentations for handset and tablet-size devices. On handsets, the activity
 * presents a list of items, which when touched, ask the list fragment to open
 * the item details. On tablets, the activity presents the list of items and
 * item details side-by-side using two panes.
 * <p>
 * The list of items is a {@link VehicleListFragment} and the item details
 * (if present) is a {@link VehicleDetailFragment}.
 * <p>
 * This activity also implements the required {@link VehicleListFragment.Callbacks} interface to
 * listen for item selections.
 */
public class VehicleListActivity extends FragmentActivity implements
		VehicleListFragment.Callbacks {
    /**
     * Intent extra key. When present at creation, its value is handed to the list fragment's
     * onLinkClick at the next onStart.
     */
    public static final String LINK_EMAIL = "link_email";
    public static final String DETAILS_TAG = "details_tag"; 
    public static final String SUB_DETAILS_TAG = "sub_details_tag"; 
    
	/**
	 * Whether or not the activity is in two-pane mode, i.e. running on a tablet
	 * device.
	 */
	private boolean mTwoPane;
	/**
	 * Holds the link email from the launching intent until onStart renders it. It is cleared after
	 * one use so a later onStart does not render it again.
	 */
	private String _linkEmail = null;
	private Reviewer _reviewer = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vehicle_list);
		// Called only for its side effect: the shared database handler is created here if it does
		// not exist yet.
		CoreApp.getDatabaseHandler();
		
		// Stays "unknown" if the package lookup throws, so Reviewer never receives a null version
		// from this path.
		String version = "unknown";
    	try{
    	    PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
    	    version = pInfo.versionName;
    	}catch(PackageManager.NameNotFoundException nnfe) { }    	
    	_reviewer = new Reviewer(this,version);
	
    	// The detail container view will be present only in the
		// large-screen layouts. If this view is present, then the
		// activity should be in two-pane mode.
		ViewGroup detailViewContainer = (ViewGroup) findViewById(R.id.vehicle_detail_container);
		// Two-pane mode is detected only by the detail container existing in the inflated layout.
		// Two-pane is locked to landscape and single-pane to portrait.
		if(detailViewContainer != null)
		{
		    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		    mTwoPane = true;
		    detailViewContainer.requestTransparentRegion(detailViewContainer);
			// In two-pane mode, list items should be given the
			// 'activated' state when touched.
			VehicleListFragment listFrag = (VehicleListFragment)this.getSupportFragmentManager().findFragmentById(R.id.vehicle_list);
			listFrag.setActivateOnItemClick(true);
			listFrag.setIsMultipane(true);
		}
		else
		{
		    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// check to see if we need to render the link email page.
		if(getIntent().hasExtra(LINK_EMAIL))
		{
		    _linkEmail = getIntent().getStringExtra(LINK_EMAIL);
		    // Removed so later reads of getIntent() in this instance no longer see the extra.
		    getIntent().removeExtra(LINK_EMAIL);		    
		}
	}

	@Override
	protected void onDestroy()
	{
		// Runs on every destroy, so any vehicle still dirty is pushed to the server whenever this
		// activity goes away.
		super.onDestroy();
		
		// save all vehicles to the server
		Garage.getInstance().sendDirtyCars();
	}
	
	/**
	 * Callback method from {@link VehicleListFragment.Callbacks}
	 * indicating that the item with the given ID was selected.
	 */
	@Override
	public void onItemSelected(String itemID) {
		// A null itemID means clear the selection. In two-pane mode it removes both detail
		// fragments and hides the shadow; in single-pane mode it does nothing.
		if (mTwoPane) {
			// In two-pane mode, show the detail view in this activity by
			// replacing the detail fragment using a fragment transaction.
			
			if(itemID != null)
			{
			    Bundle arguments = new Bundle();
			    arguments.putString("item_id", itemID);
			    VehicleDetailFragment fragment = new VehicleDetailFragment();
			    fragment.setArguments(arguments);
			    fragment.setIsMultipane(true);
			    
			    // remove any sub-fragments.
			    removeFragByTag(SUB_DETAILS_TAG);		    
			    // Sub-details are removed first so none outlives the detail it belongs to.
			    // commitAllowingStateLoss lets this run after state is saved, but the change is
			    // lost if the activity is later restored.
			    this.getSupportFragmentManager().beginTransaction().replace(R.id.vehicle_detail_container,fragment,DETAILS_TAG).commitAllowingStateLoss();
								
				// in tablet mode, show the shadow
				View v = this.findViewById(R.id.vehicle_details_shadow);
				if(v != null)
					v.setVisibility(android.view.View.VISIBLE);
			}
			else
			{
			    // itemID is null, so its a clear - remove the fragments.
			    removeFragByTag(SUB_DETAILS_TAG);
			    removeFragByTag(DETAILS_TAG);
			    
			    // in tablet mode, hide the shadow.
                View v = this.findViewById(R.id.vehicle_details_shadow);
                if(v != null)
                    v.setVisibility(android.view.View.INVISIBLE);			    
			}
			
		} else {
			// In single-pane mode, let the list fragment open the details
			// for the selected item ID.

			if(itemID != null)
			{
				((VehicleListFragment)this.getSupportFragmentManager().findFragmentById(R.id.vehicle_list)).setActivateOnItemClick(false);
				((VehicleListFragment)this.getSupportFragmentManager().findFragmentById(R.id.vehicle_list)).openDetails(itemID);
			}
		}
	}
	
	/**
	 * In single-pane mode this does nothing.
	 */
	public void refreshVehicles()
	{
	    if(this.mTwoPane == true)
        {
            // in two pane mode, the list view is still in view - so refresh that instance.
            ((VehicleListFragment)this.getSupportFragmentManager().findFragmentById(R.id.vehicle_list)).refreshVehicles();
        }
	}

	/**
	 * No-op when no fragment carries the tag.
	 */
	private void removeFragByTag(String tag)
	{
	    Fragment fragToRemove = this.getSupportFragmentManager().findFragmentByTag(tag);
	    if(fragToRemove != null)
	    {
	        this.getSupportFragmentManager().beginTransaction().remove(fragToRemove).commitAllowingStateLoss();
	    }
    }
	
    @Override
    protected void onStart()
    {
        super.onStart();
        FlurryUtil.onStart(this);

        // Deferred to onStart so onLinkClick runs once the activity and its fragments are started.
        if(this._linkEmail != null)
        {          
            // render email link page
            ((VehicleListFragment)this.getSupportFragmentManager().findFragmentById(R.id.vehicle_list)).onLinkClick(this._linkEmail); 
            _linkEmail = null;
        }
    }
    
    @Override
    protected void onStop()
    {
        super.onStop();
        FlurryUtil.onStop(this);        
    }
    
    @Override 
    protected void onResume()
    {
    	// Runs on every resume; Reviewer decides whether to actually prompt.
    	if(_reviewer != null)
    		_reviewer.askForReviewIfShould(this);
    	
    	super.onResume();
    }    

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// pass along the activity result to the list and detail fragments.
		((VehicleListFragment)this.getSupportFragmentManager().findFragmentById(R.id.vehicle_list)).onActivityResult(requestCode, resultCode, data);
		// The detail fragment is looked up by tag because it is added in code, while the list is
		// looked up by layout id. The detail exists only after onItemSelected added one.
		Fragment detailsFrag = this.getSupportFragmentManager().findFragmentByTag(DETAILS_TAG);
		
		if(detailsFrag != null)
			detailsFrag.onActivityResult(requestCode,resultCode,data);
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
}
