/*
 * Runs the recorder's settings screen, where tapping a row flips an on/off switch, opens a
 * single-choice list dialog, or starts another app for feedback or rating. onViewCreated looks up
 * the rows, labels and switches, makes this fragment the click handler for every row and opens the
 * private preferences file. onResume then loads the stored values into the fields and widgets,
 * using defaults for missing keys. onClick changes only the fields and widgets, and onPause writes
 * all ten values back in one commit, so a change is stored only when the fragment pauses. Choosing
 * a language also closes running screens and relaunches the main activity.
 */
package com.pelvalix.recorder.cutter.view.photo;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvalix.recorder.cutter.R;
import com.pelvalix.recorder.cutter.controller.adapter.OptionsAdapter;
import com.pelvalix.recorder.cutter.controller.receiver.RecordReceiver;
import com.pelvalix.recorder.cutter.view.activity.MainActivity;

public final class SettingsFragment extends Fragment implements View.OnClickListener {
   /**
    * Labels that show the current text value of each list-type setting; onResume and the dialog
    * item listeners keep them equal to the matching String field below.
    */
   TextView countdownText;
   TextView fpsText;
   TextView languageText;
   TextView locationText;
   TextView qualityText;
   TextView resolutionText;
   /**
    * Current values of the list settings, held in memory between onResume and onPause; each is
    * replaced by the stored value or a default in onResume before any dialog can read it.
    */
   String resolution = "";
   String quality = "";
   String fps = "";
   String countdown = "";
   String location = "";
   String language = "";
   /**
    * Preference keys; onPause writes and onResume reads the same ten keys, so renaming one in only
    * one place would make that setting fall back to its default.
    */
   private final String keyResolution = "key_resolution";
   private final String keyQuality = "key_quality";
   private final String keyFps = "key_fps";
   private final String keyHideRecord = "key_hide_record";
   private final String keyShake = "key_shake";
   private final String keyRecordAudio = "key_record_audio";
   private final String keyShowTouches = "key_show_touches";
   private final String keyCountdown = "key_countdown";
   private final String keyLocation = "key_location";
   private final String keyLanguage = "key_language";
   /**
    * Switch settings stored as ints, 1 for on and 0 for off; these initial values match the
    * defaults used in onResume and are overwritten there.
    */
   private int hideRecordFlag = 1;
   private int shakeFlag = 1;
   private int recordAudioFlag = 1;
   private int showTouchesFlag = 0;
   private View aboutRow;
   private View countdownRow;
   private View feedbackRow;
   private View fpsRow;
   private View hideRecordRow;
   private View languageRow;
   private View locationRow;
   private View qualityRow;
   private View rateRow;
   private View recordAudioRow;
   private View resolutionRow;
   private View shakeRow;
   private View showTouchesRow;
   private Switch hideRecordSwitch;
   private Switch recordAudioSwitch;
   /**
    * Stays null until onViewCreated assigns it, which happens before onResume or onPause can run.
    */
   private SharedPreferences prefs;
   private Switch shakeSwitch;
   /**
    * Replaced with a fresh editor on each pause rather than reused.
    */
   private SharedPreferences.Editor editor;
   private Switch showTouchesSwitch;

   /**
    * Handles clicks for every row registered in onViewCreated, switching on the clicked view's id,
    * so each row id needs its own case here.
    */
   @Override
   public void onClick(View view) {
      // Declared final so the anonymous listeners below can capture them; each case assigns each
      // one at most once, which the compiler accepts because the cases are separate paths.
      final String[] valueArr;
      final Dialog dialog;
      switch (view.getId()) {
         case R.id.vCountdown:
            dialog = new Dialog(getActivity());
            // A window feature must be requested before setContentView, so this call has to
            // stay above it.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_settings);
            ((TextView) dialog.findViewById(R.id.tv_title)).setText(getActivity().getResources().getString(R.string.countdown));
            // The exit button closes the dialog without changing the setting.
            dialog.findViewById(R.id.tv_exit).setOnClickListener(
               new View.OnClickListener() {
                  @Override
                  public final void onClick(View v) {
                     dialog.dismiss();
                  }
               }
            );
            ListView countdownList = (ListView) dialog.findViewById(R.id.lv_content);
            // The list shows this resource array and the clicked position indexes the same array,
            // so displayed order and stored value always correspond.
            valueArr = getActivity().getResources().getStringArray(R.array.countdown_arr);
            // The adapter receives the options together with the current countdown value.
            countdownList.setAdapter(new OptionsAdapter(getActivity(), valueArr, countdown));
            countdownList.setOnItemClickListener(
               new AdapterView.OnItemClickListener() {
                  @Override
                  public final void onItemClick(AdapterView<?> adapterView, View itemView, int position, long id) {
                     // For example, if the array held three entries and the user tapped the
                     // second, position is 1 and valueArr[1] becomes the new countdown; only the
                     // field and label change now, and the value reaches preferences at the next
                     // onPause.
                     countdown = valueArr[position];
                     countdownText.setText(countdown);
                     dialog.dismiss();
                  }
               }
            );
            dialog.show();
            break;
         case R.id.vFeedback:
            Intent feedbackIntent = new Intent(Intent.ACTION_SEND);
            // The message/rfc822 type narrows the receivers to apps that handle email messages.
            feedbackIntent.setType("message/rfc822");
            // EXTRA_EMAIL expects an array of addresses, so the single address from resources is
            // wrapped in a one-element array.
            feedbackIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getActivity().getResources().getString(R.string.dev_email)});
            feedbackIntent.putExtra(Intent.EXTRA_SUBJECT, getActivity().getResources().getString(R.string.email_subject));
            feedbackIntent.putExtra(Intent.EXTRA_TEXT, getActivity().getResources().getString(R.string.email_body));

            try {
               // Wrapping the intent in a chooser shows the app picker each time instead of going
               // straight to a default handler.
               this.startActivity(Intent.createChooser(feedbackIntent, getActivity().getResources().getString(R.string.send_email)));
            } catch (ActivityNotFoundException e) {
               // The toast covers devices where no app answers the send intent.
               Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_email), Toast.LENGTH_SHORT).show();
            }
            break;
         // Same dialog pattern as the countdown case, writing to fps and its label.
         case R.id.vFps:
            dialog = new Dialog(getActivity());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_settings);
            ((TextView) dialog.findViewById(R.id.tv_title)).setText(getActivity().getResources().getString(R.string.fps));
            dialog.findViewById(R.id.tv_exit).setOnClickListener(
               new View.OnClickListener() {
                  @Override
                  public final void onClick(View v) {
                     dialog.dismiss();
                  }
               }
            );
            ListView fpsList = (ListView) dialog.findViewById(R.id.lv_content);
            valueArr = getActivity().getResources().getStringArray(R.array.fps_arr);
            fpsList.setAdapter(new OptionsAdapter(getActivity(), valueArr, fps));
            fpsList.setOnItemClickListener(
               new AdapterView.OnItemClickListener() {
                  @Override
                  public final void onItemClick(AdapterView<?> adapterView, View itemView, int position, long id) {
                     fps = valueArr[position];
                     fpsText.setText(fps);
                     dialog.dismiss();
                  }
               }
            );
            dialog.show();
            break;
         // The switch itself was made unclickable in onViewCreated, so the row click drives it;
         // the switch and the int flag are flipped together so that onPause stores exactly what is
         // shown.
         case R.id.vHideRecord:
            if (hideRecordSwitch.isChecked()) {
               hideRecordSwitch.setChecked(false);
               hideRecordFlag = 0;
            } else {
               hideRecordSwitch.setChecked(true);
               hideRecordFlag = 1;
            }
            break;
         // Same dialog pattern as the other list settings, with a relaunch added after a choice.
         case R.id.vLanguage:
            dialog = new Dialog(getActivity());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_settings);
            ((TextView) dialog.findViewById(R.id.tv_title)).setText(getActivity().getResources().getString(R.string.language_title));
            dialog.findViewById(R.id.tv_exit).setOnClickListener(
               new View.OnClickListener() {
                  @Override
                  public final void onClick(View v) {
                     dialog.dismiss();
                  }
               }
            );
            ListView languageList = (ListView) dialog.findViewById(R.id.lv_content);
            valueArr = getActivity().getResources().getStringArray(R.array.language_arr);
            languageList.setAdapter(new OptionsAdapter(getActivity(), valueArr, language));
            languageList.setOnItemClickListener(
               new AdapterView.OnItemClickListener() {
                  @Override
                  public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                     // The field is updated before the activity finishes, so the pause this causes
                     // commits the new language in onPause.
                     language = valueArr[position];
                     languageText.setText(language);
                     // Close the running screens and restart the main activity so the new language applies
                     getActivity().sendBroadcast(new Intent("com.example.recorder.EXIT").setClass(getActivity(), RecordReceiver.class));
                     Intent restartIntent = new Intent(getActivity(), MainActivity.class);
                     restartIntent.putExtra("pageRestart", 3);
                     startActivity(restartIntent);
                     // finish() ends the current activity, so the relaunched main activity does
                     // not sit above the old one in the back stack.
                     getActivity().finish();
                     dialog.dismiss();
                  }
               }
            );
            dialog.show();
            break;
         // Same dialog pattern, writing to location and its label.
         case R.id.vLocation:
            dialog = new Dialog(getActivity());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_settings);
            ((TextView) dialog.findViewById(R.id.tv_title)).setText(getActivity().getResources().getString(R.string.video_location_title));
            dialog.findViewById(R.id.tv_exit).setOnClickListener(
               new View.OnClickListener() {
                  @Override
                  public final void onClick(View v) {
                     dialog.dismiss();
                  }
               }
            );
            ListView locationList = (ListView) dialog.findViewById(R.id.lv_content);
            valueArr = getActivity().getResources().getStringArray(R.array.video_location_arr);
            locationList.setAdapter(new OptionsAdapter(getActivity(), valueArr, location));
            locationList.setOnItemClickListener(
               new AdapterView.OnItemClickListener() {
                  @Override
                  public final void onItemClick(AdapterView<?> adapterView, View itemView, int position, long id) {
                     location = valueArr[position];
                     locationText.setText(location);
                     dialog.dismiss();
                  }
               }
            );
            dialog.show();
            break;
         // Same dialog pattern, writing to quality and its label.
         case R.id.vQuality:
            dialog = new Dialog(getActivity());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_settings);
            ((TextView) dialog.findViewById(R.id.tv_title)).setText(getActivity().getResources().getString(R.string.video_quality));
            dialog.findViewById(R.id.tv_exit).setOnClickListener(
               new View.OnClickListener() {
                  @Override
                  public final void onClick(View v) {
                     dialog.dismiss();
                  }
               }
            );
            ListView qualityList = (ListView) dialog.findViewById(R.id.lv_content);
            valueArr = getActivity().getResources().getStringArray(R.array.video_quality_arr);
            qualityList.setAdapter(new OptionsAdapter(getActivity(), valueArr, quality));
            qualityList.setOnItemClickListener(
               new AdapterView.OnItemClickListener() {
                  @Override
                  public final void onItemClick(AdapterView<?> adapterView, View itemView, int position, long id) {
                     quality = valueArr[position];
                     qualityText.setText(quality);
                     dialog.dismiss();
                  }
               }
            );
            dialog.show();
            break;
         case R.id.vRate:
            // The store entry is looked up by this app's own package name.
            String packageName = getActivity().getPackageName();
            Log.e("package", packageName);

            try {
               // The market scheme is handled by an installed store app; when none can handle it,
               // ActivityNotFoundException is thrown and the same details page is opened in the
               // browser instead.
               this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
            } catch (ActivityNotFoundException e1) {
               this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            }
            break;
         // Toggles the audio switch and flag together, as in the hide-record case.
         case R.id.vRecordAudio:
            if (recordAudioSwitch.isChecked()) {
               recordAudioSwitch.setChecked(false);
               recordAudioFlag = 0;
            } else {
               recordAudioSwitch.setChecked(true);
               recordAudioFlag = 1;
            }
            break;
         // Same dialog pattern, writing to resolution and its label.
         case R.id.vResolution:
            dialog = new Dialog(getActivity());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_settings);
            ((TextView) dialog.findViewById(R.id.tv_title)).setText(getActivity().getResources().getString(R.string.video_resolution));
            dialog.findViewById(R.id.tv_exit).setOnClickListener(
               new View.OnClickListener() {
                  @Override
                  public final void onClick(View v) {
                     dialog.dismiss();
                  }
               }
            );
            ListView resolutionList = (ListView) dialog.findViewById(R.id.lv_content);
            valueArr = getActivity().getResources().getStringArray(R.array.video_resolution_arr);
            resolutionList.setAdapter(new OptionsAdapter(getActivity(), valueArr, resolution));
            resolutionList.setOnItemClickListener(
               new AdapterView.OnItemClickListener() {
                  @Override
                  public final void onItemClick(AdapterView<?> adapterView, View itemView, int position, long id) {
                     resolution = valueArr[position];
                     resolutionText.setText(resolution);
                     dialog.dismiss();
                  }
               }
            );
            dialog.show();
            break;
         // Toggles the shake switch and flag together.
         case R.id.vShake:
            if (shakeSwitch.isChecked()) {
               shakeSwitch.setChecked(false);
               shakeFlag = 0;
            } else {
               shakeSwitch.setChecked(true);
               shakeFlag = 1;
            }
            break;
         // Toggles the show-touches switch and flag together; unlike the others it starts off,
         // matching its default of 0.
         case R.id.vShowTouches:
            if (showTouchesSwitch.isChecked()) {
               showTouchesSwitch.setChecked(false);
               showTouchesFlag = 0;
            } else {
               showTouchesSwitch.setChecked(true);
               showTouchesFlag = 1;
            }
            break;
         // Ids without a case fall through here and do nothing.
         default:
            break;
      }

   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      // attachToRoot is false because the fragment manager adds the returned view to the container
      // itself.
      return inflater.inflate(R.layout.fragment_settings, container, false);
   }

   @Override
   public void onPause() {
      super.onPause();
      editor = prefs.edit();
      // clear() drops every key in this preferences file, including any not written below, so
      // after a pause the file holds exactly these ten entries.
      editor.clear();
      editor.putString(keyResolution, resolution);
      editor.putString(keyQuality, quality);
      editor.putString(keyFps, fps);
      editor.putInt(keyHideRecord, hideRecordFlag);
      editor.putInt(keyShake, shakeFlag);
      editor.putInt(keyRecordAudio, recordAudioFlag);
      editor.putInt(keyShowTouches, showTouchesFlag);
      editor.putString(keyCountdown, countdown);
      editor.putString(keyLocation, location);
      editor.putString(keyLanguage, language);
      // commit writes to storage synchronously and finishes before onPause returns, so a following
      // onResume, even in a new instance, reads these values.
      editor.commit();
   }

   @Override
   public void onResume() {
      super.onResume();
      // Each read falls back to a default when the key is missing, as on first launch: 720p, Auto,
      // Auto, switches on, on, on and off, 3s, Internal storage and English.
      resolution = prefs.getString(keyResolution, "720p");
      resolutionText.setText(resolution);
      quality = prefs.getString(keyQuality, "Auto");
      qualityText.setText(quality);
      fps = prefs.getString(keyFps, "Auto");
      fpsText.setText(fps);
      hideRecordFlag = prefs.getInt(keyHideRecord, 1);
      // Only a stored 1 turns the switch on; 0 or any other value leaves it off.
      if(hideRecordFlag == 1) {
         hideRecordSwitch.setChecked(true);
      } else {
         hideRecordSwitch.setChecked(false);
      }

      shakeFlag = prefs.getInt(keyShake, 1);
      if(shakeFlag == 1) {
         shakeSwitch.setChecked(true);
      } else {
         shakeSwitch.setChecked(false);
      }

      recordAudioFlag = prefs.getInt(keyRecordAudio, 1);
      if(recordAudioFlag == 1) {
         recordAudioSwitch.setChecked(true);
      } else {
         recordAudioSwitch.setChecked(false);
      }

      showTouchesFlag = prefs.getInt(keyShowTouches, 0);
      if(showTouchesFlag == 1) {
         showTouchesSwitch.setChecked(true);
      } else {
         showTouchesSwitch.setChecked(false);
      }

      countdown = prefs.getString(keyCountdown, "3s");
      countdownText.setText(countdown);
      location = prefs.getString(keyLocation, "Internal storage");
      locationText.setText(location);
      language = prefs.getString(keyLanguage, "English");
      languageText.setText(language);
   }

   /**
    * Runs after onCreateView returns the inflated layout and before onResume, so every view field
    * and prefs is set by the time onResume reads them.
    */
   @Override
   public void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      resolutionRow = view.findViewById(R.id.vResolution);
      resolutionText = (TextView) view.findViewById(R.id.tv_video_resolution);
      resolutionRow.setOnClickListener(this);
      qualityRow = view.findViewById(R.id.vQuality);
      qualityText = (TextView) view.findViewById(R.id.tv_video_quality);
      qualityRow.setOnClickListener(this);
      fpsRow = view.findViewById(R.id.vFps);
      fpsText = (TextView) view.findViewById(R.id.tv_video_fps);
      fpsRow.setOnClickListener(this);
      hideRecordRow = view.findViewById(R.id.vHideRecord);
      hideRecordSwitch = (Switch) view.findViewById(R.id.sw_video_hide_record);
      // Making the switch unclickable routes touches to the row, whose click handler keeps switch
      // and flag in step; a directly toggled switch would not update the flag.
      hideRecordSwitch.setClickable(false);
      hideRecordRow.setOnClickListener(this);
      shakeRow = view.findViewById(R.id.vShake);
      shakeSwitch = (Switch) view.findViewById(R.id.sw_video_shake);
      shakeSwitch.setClickable(false);
      shakeRow.setOnClickListener(this);
      recordAudioRow = view.findViewById(R.id.vRecordAudio);
      recordAudioSwitch = (Switch) view.findViewById(R.id.sw_video_record_audio);
      recordAudioSwitch.setClickable(false);
      recordAudioRow.setOnClickListener(this);
      showTouchesRow = view.findViewById(R.id.vShowTouches);
      showTouchesSwitch = (Switch) view.findViewById(R.id.sw_video_show_touch);
      showTouchesSwitch.setClickable(false);
      showTouchesRow.setOnClickListener(this);
      countdownRow = view.findViewById(R.id.vCountdown);
      countdownText = (TextView) view.findViewById(R.id.tv_video_countdown);
      countdownRow.setOnClickListener(this);
      locationRow = view.findViewById(R.id.vLocation);
      locationText = (TextView) view.findViewById(R.id.tv_video_location);
      locationRow.setOnClickListener(this);
      languageRow = view.findViewById(R.id.vLanguage);
      languageText = (TextView) view.findViewById(R.id.tv_video_language);
      languageRow.setOnClickListener(this);
      // Feedback and rate rows have no label or switch; their clicks only launch other apps.
      feedbackRow = view.findViewById(R.id.vFeedback);
      feedbackRow.setOnClickListener(this);
      rateRow = view.findViewById(R.id.vRate);
      rateRow.setOnClickListener(this);
      aboutRow = view.findViewById(R.id.vAbout);
      aboutRow.setOnClickListener(this);
      // prefs is first assigned here, and both onResume and onPause depend on it.
      prefs = getActivity().getSharedPreferences("sample_recorder_settings", Context.MODE_PRIVATE);
   }
}
