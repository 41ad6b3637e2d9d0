/*
 * Lets the user choose one of three text-size steps on the phone screen with a seek bar and a
 * radio group. Both controls write one shared scale through GlobalTextScaleService, turning step n
 * into 1 + n/5. refreshView then reads the stored scale back and moves both controls to the
 * matching step, so they agree whichever one was touched.
 */
package de.evlator.klack.app;

import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.SeekBar;

import de.evlator.gong.model.KlackViewEnum;
import de.evlator.ui.GlobalTextScaleService;
import de.evlator.ui.TextView;
import de.evlator.util.Log;
import de.jalvevia.R;

public class SettingTextSizeActivityPhone extends AbstractKlackActivityPhone {

	TextView aSampleText;
	SeekBar aSeekBarTextSize;


	/**
	 * Attaches the seek bar listener before onRefresh can call refreshView. The program filter
	 * button from the shared top bar is hidden on this screen.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupLayout(R.layout.navigation_top_default_2016, R.layout.navigation_top_details, -1, -1, -1, R.layout.mainframe_setting_textsize);

        setPrimaryTitle("Schriftgröße");
        setSecondaryTitle(null);
        setNavigationItemSelected(KlackViewEnum.textsize, true, false);
        
        this.aSeekBarTextSize = (SeekBar) findViewById(R.id.seekbar);
        if (this.aSeekBarTextSize != null) {
        	this.aSeekBarTextSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					Log.d("SEEKBAR", "tracking stopped");
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					Log.d("SEEKBAR", "tracking start");
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					Log.d("SEEKBAR", "progress changed to: " + progress + " from user: " + (fromUser ? "true" : "false"));
					setGlobalTextSizeScale(1.0f + (progress / 5.0f));
				}
			});
        }

        this.aSampleText = (TextView) findViewById(R.id.textSize_sampleText);

		View programFilterButton = findViewById(R.id.btn_program_filter);
		if (programFilterButton != null)
			programFilterButton.setVisibility(View.GONE);

	}

	@Override
	public KlackViewEnum getCurrentKlackView() {
		return KlackViewEnum.textsize;
	}

	@Override
	protected void onRefresh() {
		
		super.onRefresh();
		
		trackCurrentPageView("/Einstellungen/Schriftgröße");
		oewaContentPage("Service/ProgrammeUndLokalfuehrer/TVprogramme/tele.at", "/Einstellungen/Schriftgröße");
		
		refreshView();
	}
	
	/**
	 * The clicked button's tag holds its step number as a String. Clicks that uncheck, tags that
	 * are not Strings and tags that don't parse leave the stored scale unchanged.
	 */
	public void onRadioButtonTextSizeClick(View aView) {
		boolean isChecked = ((RadioButton)aView).isChecked();
		if (isChecked) {
			Object aTag = aView.getTag();
			if (aTag != null && aTag instanceof String) {
				String stringValue = (String) aTag;
				int intValue = -1;
				try {
					intValue = Integer.parseInt(stringValue);
				} catch (NumberFormatException nfe) {
					nfe.printStackTrace();
					Log.w(this, "cannot parse string to int!");
				}
				// -1 marks a failed parse, so a tag of "-1" is skipped as well.
				if (intValue != -1)
					this.setGlobalTextSizeScale(1.0f + (intValue / 5.0f));
			}
		};
	}
	
	private void setGlobalTextSizeScale(float textSizeScale) {
		GlobalTextScaleService.setTextScale(this, textSizeScale);
		refreshView();
	}
	
	/**
	 * Maps the stored scale to a step by bands: below 1.2 is step 0, below 1.4 is step 1, and
	 * anything else is step 2. A stored 1.3 therefore shows as step 1.
	 */
	private void refreshView() {

		float textSizeScale = GlobalTextScaleService.getTextScale(this);
		RadioButton checkedButton = null;
		int progress;
		if (textSizeScale < 1.2f) {
			progress = 0;
			checkedButton = (RadioButton) findViewById(R.id.scale_0);
		} else if (textSizeScale < 1.4f) {
			progress = 1;
			checkedButton = (RadioButton) findViewById(R.id.scale_1);
		} else {
			progress = 2;
			checkedButton = (RadioButton) findViewById(R.id.scale_2);
		}
		
		// A SeekBar calls its listener only when the value really changes, so setting the current
		// step again does not loop back through setGlobalTextSizeScale. A different step fires the
		// listener once, and that rewrites the stored scale to the step's own value.
		this.aSeekBarTextSize.setProgress(progress);

		if (checkedButton != null)
			checkedButton.setChecked(true);
	}

    
}
