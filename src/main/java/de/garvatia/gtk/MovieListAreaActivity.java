/*
 * Shows the movie list layout. On creation it selects the car passed in the "uniqueName" extra, so
 * the list belongs to that car. Back goes through the action bar helper instead of closing the
 * activity directly.
 */
package de.garvatia.gtk;

import android.os.Bundle;

import com.porsche.cn.goodtoknow.R;

import de.garvatia.BaseActivity;
import de.garvatia.AppApplication;

public class MovieListAreaActivity extends BaseActivity {
	String packageName = "de.garvatia.gtk";
	
    @Override
    public void onBackPressed() {
    	try {
	        actionBarHelper.navigateBack();
	    	
	    } catch (Throwable e) {
	    	e.printStackTrace();
	    }
    }

	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	try {
    		applyOrientation();

    		super.onCreate(savedInstanceState);

    		setContentView(R.layout.movie_list_area);
    		
    		// get from extra data
    		Bundle extras = getIntent().getExtras();
    		// Without extras, the car selected earlier stays selected.
    		if (extras != null) {
    			String uName = extras.getString("uniqueName");
    	    	GTKApp app = (GTKApp)AppApplication.getAppContext();
    	    	app.setSelectedCar(uName);
    		}
    		
    		actionBarHelper.setBackArrowVisible(false);
        } catch (Throwable e) {
        	e.printStackTrace();
        }  
    }

    @Override
    protected void onResume() {
        super.onResume();

    	try {
			applyOrientation();
        } catch (Throwable e) {
        	e.printStackTrace();
        }
    }
}
