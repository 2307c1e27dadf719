/*
 * Hosts the app's top-level tab screen. It initializes the shared ConverterUtil, builds four tabs
 * that each run their own activity, and shows a license dialog until the user accepts it.
 * Accepting stores a preference flag so later starts skip the dialog, while declining closes the
 * activity. Every string, drawable and preference read here goes through ConverterUtil, so Init
 * has to run before anything else.
 */
package evgeny.converter2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

public class TabMain extends TabActivity 
{

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
        try
        {
    		// Init has to succeed before the Resource() and State() calls below. On failure the
    		// stack trace is logged, a long toast shows the exception message with a close icon,
    		// and the activity is asked to finish.
    		ConverterUtil.Init(this);   	
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        	
        	Toast toast = new Toast(TabMain.this);
        	
    		View toastView = LayoutInflater.from(TabMain.this).inflate(R.layout.settings_view_message, null);
    		toast.setView(toastView);
    		toast.setDuration(Toast.LENGTH_LONG);
    		
    		String message = String.format(ConverterUtil.Resource().getString(R.string.lblInitializationError), e.getMessage());
    		((ImageView)toastView.findViewById(R.id.imgToast)).setImageResource(R.drawable.objects_close_48);
    		((TextView)toastView.findViewById(R.id.txtMessage)).setText(message);
    		toast.show();
    		
    		finish(); 
        }

        TabHost tabHost = getTabHost();
        TabHost.TabSpec spec;
        
        // Each tab gets a tag, a localized title with an icon, and an Intent naming the activity
        // that fills its content. Tabs appear in the order they are added, so measures comes first
        // and the tip calculator last.
        spec = tabHost.newTabSpec("tabMeasures");
        spec.setIndicator(ConverterUtil.Resource().getString(R.string.tab_measures_title), ConverterUtil.Resource().getDrawable(R.drawable.measures_tab_32));
        spec.setContent(new Intent(this, MeasuresMain.class));
        tabHost.addTab(spec);
        
        spec = tabHost.newTabSpec("tabClothes");
        spec.setIndicator(ConverterUtil.Resource().getString(R.string.tab_clothes_title), ConverterUtil.Resource().getDrawable(R.drawable.clothes_tab_40));
        spec.setContent(new Intent(this, ClothesMain.class));
        tabHost.addTab(spec);        

        spec = tabHost.newTabSpec("tabSettings");
        spec.setIndicator(ConverterUtil.Resource().getString(R.string.tab_settings_title), ConverterUtil.Resource().getDrawable(R.drawable.settings_tab_40));
        spec.setContent(new Intent(this, ViewMeasuresSettings.class));
        tabHost.addTab(spec);
        
        spec = tabHost.newTabSpec("tabTipCalculator");
        spec.setIndicator(ConverterUtil.Resource().getString(R.string.tab_tip_me_title), ConverterUtil.Resource().getDrawable(R.drawable.calculator_48));
        spec.setContent(new Intent(this, TipCalculator.class));
        tabHost.addTab(spec);
        
		tabHost.setBackgroundResource(R.drawable.background_main);

        // Defaults to true, so the license dialog appears on every start until the Agree button
        // stores false under the same key.
        final boolean IsShowLic = ConverterUtil.State().getBoolean("IsShowLic", true); 

        if (IsShowLic)
       	{
       		// The id passed here is not checked in onCreateDialog, which always builds the license
       		// dialog.
       		showDialog(1);
       	}
		
	}
	
	
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		// Builds the license dialog. Its two buttons decide whether the dialog comes back on the
		// next start or the app closes at once.
		AlertDialog.Builder builder  = new AlertDialog.Builder(this);
		
    	builder.setPositiveButton(R.string.lblButtonAgree, new DialogInterface.OnClickListener()
   		{ 
        	public void onClick(DialogInterface dialog, int whichButton)
        	{
        		//Never show license dialog again
        		try
        		{
		        	// commit writes the flag synchronously. If writing fails it is only logged,
		        	// the flag stays true, and the dialog shows again on the next start.
		        	SharedPreferences.Editor editor = ConverterUtil.State().edit();
		    		editor.putBoolean("IsShowLic", false);
		    		editor.commit();
        		}
        		catch(Exception e)
        		{
        			e.printStackTrace();
        		}
        	}
      	});

    	
    	builder.setNegativeButton(R.string.lblButtonExit, new DialogInterface.OnClickListener()
   		{ 
        	public void onClick(DialogInterface dialog, int whichButton)
        	{
        		// Declining the license finishes the tab host activity, which also closes the tabs
        		// it hosts.
        		finish();
        	}
      	});
    	
    	LayoutInflater factory = LayoutInflater.from(this);
	    builder.setTitle(R.string.lblLicenseCaption);
	    builder.setIcon(R.drawable.my_converter2_32);
	
	    // Reuses the about layout, putting the license text in its text view and hiding the email
	    // line.
	    ScrollView inflatedView = (ScrollView)factory.inflate(R.layout.about, null);
	    final TextView txtLic = (TextView)inflatedView.findViewById(R.id.txtAbout);
	    txtLic.setText(R.string.lblLicenseText); 
	    
	    final TextView txtMyEmail = (TextView)inflatedView.findViewById(R.id.txtMyEmail);
	    txtMyEmail.setVisibility(View.GONE);
    	
    	builder.setView(inflatedView);
 
    	return builder.create();
	}
}
