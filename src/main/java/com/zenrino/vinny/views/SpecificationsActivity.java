/*
 * Shell screen that places a SpecificationsFragment in R.id.specifications_container and forwards
 * the caller's "arg_vin" extra as the fragment's argument. Up navigation returns to
 * VehicleListActivity, and onStart and onStop open and close analytics sessions.
 */
package com.zenrino.vinny.views;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;

import com.zenrino.vinny.R;
import com.zenrino.vinny.VehicleListActivity;
import com.zenrino.vinny.util.FlurryUtil;

/**
 * An activity representing a single Specification detail screen.
 * <p/>
 * This activity is mostly just a 'shell' activity containing nothing more than
 * a {@link SpecificationsFragment}.
 */
public class SpecificationsActivity extends FragmentActivity
{
     @Override
     protected void onCreate( Bundle savedInstanceState )
     {
          super.onCreate( savedInstanceState );

          setContentView( R.layout.activity_specificiations );

          // Only on first creation; after recreation the fragment manager restores the existing
          // fragment, so adding it again would stack a duplicate.
          if ( savedInstanceState == null )
          {
               Bundle arguments = new Bundle();
               // A missing extra is passed through as a null argument.
               arguments.putString( "arg_vin", getIntent().getStringExtra( "arg_vin" ) );
               SpecificationsFragment fragment = new SpecificationsFragment();
               fragment.setArguments( arguments );
               getSupportFragmentManager().beginTransaction().add( R.id.specifications_container, fragment ).commit();
          }

     }

     @Override
     public boolean onOptionsItemSelected( MenuItem item )
     {
          switch ( item.getItemId() )
          {
          case android.R.id.home:
               // navigateUpTo treats the explicit VehicleListActivity intent as the parent and
               // finishes this activity.
               NavUtils.navigateUpTo( this, new Intent( this, VehicleListActivity.class ) );
               return true;
          }
          return super.onOptionsItemSelected( item );
     }

     @Override
     protected void onStart()
     {
          super.onStart();
          FlurryUtil.onStart( this );
     }

     @Override
     protected void onStop()
     {
          super.onStop();
          FlurryUtil.onStop( this );
     }
}
