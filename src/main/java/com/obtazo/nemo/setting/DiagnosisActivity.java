/*
 * Builds a diagnosis screen whose analyze action gathers the device log, times storage endpoints,
 * drives two forced reconnects and then mails the combined results as an encrypted zip. The
 * activity only hosts the preference fragment and the shared wait dialog. In the fragment, the
 * analyze task runs logcat and the endpoint picker in the background, then on the UI thread hands
 * control to EndPointDiagnosis. EndPointDiagnosis hears connection broadcasts through the
 * fragment's receiver, runs a round under the SSL rule and then one under the lite secure rule,
 * and calls back when done, after which mailReport assembles a Report and sends it. A second
 * setting toggles use of the default storage endpoint and asks for confirmation only when turning
 * it on.
 */
package com.obtazo.nemo.setting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.support.v4.preference.PreferenceFragment;
import android.util.Pair;

import com.obtazo.nemo.Constants;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.analytics.AbTestGroup;
import com.obtazo.nemo.android.service.ChattingAndroidService;
import com.obtazo.nemo.android.service.KeepConnectionAndroidService.ConnectionState;
import com.obtazo.nemo.client.ServerInfo;
import com.obtazo.nemo.client.layer.EpFrameLayerSelector;
import com.obtazo.nemo.client.layer.EpFrameLayerSelector.SelectRule;
import com.obtazo.nemo.crypt.Encryption;
import com.obtazo.nemo.regist.RegistrationDaemon;
import com.obtazo.nemo.storage.aws.S3EndPointPickUnstableException;
import com.obtazo.nemo.storage.aws.S3EndPointPicker;
import com.obtazo.nemo.util.Logger;
import com.obtazo.nemo.util.NemoUIs;
import com.obtazo.nemo.util.Pref;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;

public class DiagnosisActivity extends BaseSettingActivity {
	/**
	 * Id shared by showDialog, removeDialog and onCreateDialog for the wait dialog shown during
	 * analysis.
	 */
	private static final int DIAGNOSIS_WAITING_KEY = 0;
	private static final Logger logger = Logger.getInstance(DiagnosisActivity.class);

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIAGNOSIS_WAITING_KEY:
				dialog = NemoUIs.createProgressDialog(this, false, R.string.waiting);
				break;

			// Any other id gets no dialog.
			default:
				dialog = null;
				break;
		}
		return dialog;
	}
	
	
	@Override
	protected void onSettingCreate(Bundle savedInstanceState) {
		getSupportActionBar().setTitle(getString(R.string.diagnosis_title));
		// The fragment is added only on first creation, because after a restore the fragment
		// manager re-creates it and adding another would stack a second copy.
		if (savedInstanceState==null) {
			BaseSettingFragment fragment=new BaseSettingFragment();
			getSupportFragmentManager().beginTransaction().add(R.id.fragmentContainer, fragment).commit();
		}
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// A wait dialog restored with the screen belongs to an analysis that ended with the
		// previous one.
		if (savedInstanceState != null) {
			removeDialog(DIAGNOSIS_WAITING_KEY);
		}
	}
	
	public static class BaseSettingFragment extends PreferenceFragment {
		/**
		 * Forwards each received intent to endPointDiagnosis; it is registered only between
		 * EndPointDiagnosis.start and stop.
		 */
		private final BroadcastReceiver receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				endPointDiagnosis.onConnectionStateChanged(intent);
			}
			
		};
		private final EndPointDiagnosis endPointDiagnosis = new EndPointDiagnosis();
		
		@Override
		public void onDestroy() {
			// Stops the diagnosis without running its callback, so no mail is started once the
			// fragment is destroyed, and still unregisters the receiver and resets the layer rule.
			endPointDiagnosis.terminate();
			super.onDestroy();
		}

		/**
		 * The log capture and endpoint timing run off the UI thread, then the connection diagnosis
		 * starts; the wait dialog stays up from onPreExecute until the diagnosis callback removes
		 * it.
		 */
		private void analyze() {
			final AsyncTask<Void, Void, Pair<String,String>> analyzeTask =
					new AsyncTask<Void, Void, Pair<String,String>>() {
							@Override
							protected Pair<String,String> doInBackground(Void... params) {
								// get log
								StringBuilder log=new StringBuilder();
								try {
									// logcat -d dumps the current buffer and exits, so the read
									// loop ends at end of stream.
									Process process = Runtime.getRuntime().exec("logcat -d");
									BufferedReader bufferedReader = new BufferedReader(
											new InputStreamReader(process.getInputStream()));

									String line;
									while ((line = bufferedReader.readLine()) != null) {
										log.append(line);
										log.append("\n");
									}
								} catch (IOException e) {
									DiagnosisActivity.logger.error("logcat error", e);
									// On failure the log text holds the error message instead, so
									// the report is still produced.
									log.append("retrieve logcat error, message: "+e.getMessage());
								}

								Map<String,Long>displayResult=new HashMap<String, Long>();
								S3EndPointPicker s3EndPointPicker=new S3EndPointPicker(NemoManagers.pref);
								try {
									// Each map holds one pass of timings per endpoint; the loops
									// sum each endpoint's timings over all passes.
									List<Map<String,Long>>allResults=s3EndPointPicker.doStartPick();
									for (Map<String, Long> results : allResults) {
										for (Entry<String, Long> result : results.entrySet()) {
											Long duration=displayResult.get(result.getKey());
											if (duration==null) {
												duration=0L;
											}
											duration = duration+result.getValue();
											displayResult.put(result.getKey(), duration);
										}
									}
									
									String resultString="";
									for (Entry<String, Long> entry : displayResult.entrySet()) {
										String location=S3EndPointPicker.getLocation(entry.getKey());
										// The shown value is the sum divided by the number of
										// passes in integer division, e.g. 120 ms and 135 ms over
										// two passes give 255/2 = 127ms; an endpoint missing from
										// some passes is still divided by the full count.
										resultString=resultString+location+":"+entry.getValue()/allResults.size()+"ms\n";
									}
									// The best endpoint shown is whatever the preferences hold
									// once doStartPick has returned.
									final String bestS3EndPoint=NemoManagers.pref.getS3EndPoint();
									resultString=resultString+"\nThe best is:"+S3EndPointPicker.getLocation(bestS3EndPoint);
									
									return new Pair<String, String>(log.toString(), resultString);
								} catch (S3EndPointPickUnstableException e) {
									// An unstable pick still returns the log, with a fixed message
									// in place of the timings.
									return new Pair<String, String>(log.toString(), "pick s3 endpoint test error");
								}
							}
							
							@Override
							protected void onPostExecute(final Pair<String, String> reports) {
								// The screen was left or turned while this ran; its fragment is gone.
								if (getActivity() == null) {
									return;
								}
								// The connection diagnosis runs on the UI thread from here; its
								// callback closes the dialog and mails the log, the timings and
								// the diagnosis report together.
								endPointDiagnosis.start(new Runnable() {
									
									@Override
									public void run() {
										// Runs from stop(); terminate clears onDone first, so this
										// does not run after onDestroy.
										getActivity().removeDialog(DIAGNOSIS_WAITING_KEY);
										mailReport(reports.first, reports.second, endPointDiagnosis.getReport());
									}
								});
							}

							protected void onPreExecute() {
								// Runs on the UI thread before doInBackground starts.
								getActivity().showDialog(DIAGNOSIS_WAITING_KEY);
							}
					};
		
		
		analyzeTask.execute();
		}
		
		private boolean isMobileConnected() {
			ConnectivityManager connectivityManager=(ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
			final NetworkInfo mobileNetworkInfo=connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			// A null NetworkInfo, returned when the device lacks that network type, counts as not
			// connected.
			return mobileNetworkInfo!=null&&mobileNetworkInfo.getState()==State.CONNECTED;
		}
		
		private boolean isWifiConnected() {
			ConnectivityManager connectivityManager=(ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
			final NetworkInfo netInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			return netInfo!=null?netInfo.getState()==State.CONNECTED:false;
		}

		private class Report {
		/**
		 * Holds one "key : value" line per appendData call; a null value is written as "null".
		 */
		private final StringBuilder sb=new StringBuilder();
			
			Report appendData(String key, Object value) {
				sb.append(key).append(" : ").append(value).append("\n");
				return this;
			}
			
			private String encrypt(CharSequence data) {
				String encrypted;
				try {
					// The whole report is encrypted as a single string; on failure the error text
					// is written in its place.
					encrypted = Encryption.createAESEncryption().encrypt(data.toString());
				} catch (GeneralSecurityException e) {
					encrypted="Encrypt report failed:"+e.getMessage();
				}
				return encrypted;
			}
			
			private File exportFile() {
				// The zip file and its one text entry share this base name.
				final String fileName="report_"+NemoManagers.pref.getUsername()+"_"+new SimpleDateFormat("yyyy_MM_dd_hh_mm_ss", Locale.ENGLISH).format(new Date());
				ZipOutputStream zos=null;
				final File outputFile=NemoManagers.nemoFileService.getTempFile(fileName+".zip");
				try {
					zos=new ZipOutputStream(new FileOutputStream(outputFile));
					final ZipEntry ze = new ZipEntry(fileName+".txt");
					zos.putNextEntry(ze);
					logger.debug(sb.toString());
					IOUtils.write(encrypt(sb), zos);
					zos.closeEntry();
				} catch (IOException e) {
					Logger.getInstance().error("write report txt failed", e);
					// Returns null on a write failure, and mail() then sends nothing; the finally
					// block closes the stream either way.
					return null;
				} finally {
					IOUtils.closeQuietly(zos);
				}
				return outputFile;
			}
			
			public void mail() {
				File exportFile=exportFile();
				if (exportFile==null) {
					return;
				}
				// The attachment points at the temporary zip through a file URI.
				Uri attached=Uri.parse("file://"+exportFile);
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.setType("application/zip");
				String[] recipients = new String[] { "support@app.example", };
				emailIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
				emailIntent.putExtra(Intent.EXTRA_SUBJECT,
						"Device analysis - " + exportFile.getName());
				emailIntent.putExtra(android.content.Intent.EXTRA_STREAM,
						attached);
				startActivity(emailIntent);
			}
		}
		
		/**
		 * Gathers app, device, account, network and diagnosis data in a fixed order with the long
		 * logcat text last, then zips, encrypts and mails it; getActivity is used for the network
		 * and sticker values, so the fragment must be attached.
		 */
		private void mailReport(String logcat, CharSequence s3Report, CharSequence endPointReport) {
			Pref pref=NemoManagers.pref;
			Report report=new Report();
			report
			.appendData("NemoVersion", Constants.CURRENT_VERSION)
			.appendData("Phone Model", RegistrationDaemon.createPhoneModel())
			.appendData("Android Version", Build.VERSION.RELEASE)
			.appendData("Uid", pref.getUid())
			.appendData("CubieId", pref.getUsername())
			.appendData("fbuid", pref.getFbuid())
			.appendData("twitterId", pref.getTwitterId())
			.appendData("CountryCodeIso3166", pref.getCountryCodeIso3166())
			.appendData("Locale", Locale.getDefault())
			.appendData("Wifi connected", isWifiConnected())
			.appendData("Mobile connected", isMobileConnected())
			.appendData("InstallId", pref.getInstallId())
			.appendData("AbTestGroup", AbTestGroup.getInstance(pref.getInstallId()))
			.appendData("Sticker Context", NemoManagers.stickerManager.getStickerContext(getActivity()).toMap())
			.appendData("current s3 endpoint", pref.getS3EndPoint())
			.appendData("pick s3 endpoints", s3Report)
			.appendData("End Point Diagnosis", endPointReport)
			.appendData("Log", logcat).mail();
		}
		
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.activity_diagnosis);
			
			Preference analyzePreference = getPreferenceScreen().findPreference("analyze_preference");
			analyzePreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					analyze();
					// Returning false leaves the click unconsumed.
					return false;
				}
			});
			final CheckBoxPreference useDefaultS3EndPointPreference = 
					(CheckBoxPreference)getPreferenceScreen().findPreference("use_default_s3_endpoint_preference");
			// The checkbox starts from the value kept in Pref.
			useDefaultS3EndPointPreference.setChecked(NemoManagers.pref.isUseDefaultS3EndPoint());
			useDefaultS3EndPointPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					final Boolean enabled = (Boolean) newValue;
					
					// Turning the option off is saved at once, and returning true lets the
					// checkbox update.
					if (!enabled) {
						NemoManagers.pref.setUseDefaultS3EndPoint(enabled);
						return true;
					}
					
					new AlertDialog.Builder(getActivity())
					.setMessage(R.string.use_default_s3_endpoint_message)
					.setPositiveButton(R.string.ok, new OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							NemoManagers.pref.setUseDefaultS3EndPoint(enabled);
							useDefaultS3EndPointPreference.setChecked(NemoManagers.pref.isUseDefaultS3EndPoint());
						}
					})
					.setNegativeButton(R.string.cancel, null)
					.show();
					// Returning false keeps the checkbox unchanged for now; only OK saves the
					// value and re-checks the box from Pref, while Cancel leaves both untouched.
					return false;
				}
			});
		}

		// Reconnects twice (SSL layer, then lite secure layer) and records the connection states seen.
		private final class EndPointDiagnosis {
			private volatile boolean isReceiverRegistered=false;
			private final List<String> reports=new ArrayList<String>();
			private Runnable onDone;
			private Round firstRound;
			private Round secondRound;
			
			/**
			 * One reconnect attempt: the first SCHEDULE_RECONNECT marks it started, then LOGINED
			 * ends it, while a second SCHEDULE_RECONNECT ends it as aborted; either way
			 * onRoundStopped advances the sequence. Every state it receives is added to reports.
			 */
			private class Round {
				private boolean started=false;
				private boolean end=false;
				
				private void onConnectionState(final ConnectionState connectionState, ServerInfo serverInfo, String layer) {
					
					final String date = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss.SSS", Locale.ENGLISH).format(new Date());
					final String report=date+" - Layer:"+layer+"\t- State:"+connectionState+"\t- Server info: "+serverInfo;
					DiagnosisActivity.logger.debug("end point diagnosis state - "+report);
					reports.add(report);

					if (ConnectionState.SCHEDULE_RECONNECT==connectionState) {
						if (started) {
							end=true;
							reports.add("Round Abort because SCHEDULE_RECONNECT twice ==================");
							onRoundStopped(this);
							return;
						} else if (!started){
							started=true;
						}
					}
					// A LOGINED seen before any SCHEDULE_RECONNECT is only recorded, so a login
					// from before the disconnect cannot end the round.
					if (ConnectionState.LOGINED==connectionState&&started&&!end) {
						end=true;
						reports.add("Round End ==================");
						onRoundStopped(this);
					}
				}
				
				
				/**
				 * Resets the flags and forces the layer rule before asking the service to
				 * disconnect, so the reconnect the round waits for uses that rule.
				 */
				public void start(SelectRule rule) {
					started=false;
					end=false;
					EpFrameLayerSelector.INSTANCE.setSelectRule(rule);
					ChattingAndroidService.tryDisconnect(getActivity());
					reports.add("Round Start ==================");
				}
			}
			
			private CharSequence getReport() {
				StringBuilder sb=new StringBuilder();
				for (String report : reports) {
					sb.append(report);
					sb.append("\n");
				}
				return sb;
			}

			private void onConnectionStateChanged(Intent intent) {
				final String intentAction = intent.getAction();
				if (!"com.obtazo.nemo.android.service.CONNECTION_EVENT".equals(intentAction)) {
					return;
				}

				final ServerInfo serverInfo = (ServerInfo) intent.getSerializableExtra("com.obtazo.nemo.android.service.KEY_SERVER_NAME");
				final ConnectionState connectionState = (ConnectionState) intent.getSerializableExtra("com.obtazo.nemo.android.service.KEY_CONNECT_STATE");
				final String layer=intent.getStringExtra("com.obtazo.nemo.android.service.KEY_LAYER_TYPE");
				
				// Losing the network abandons the whole diagnosis, including any round in
				// progress, and still runs the callback so a report is mailed.
				if (ConnectionState.WAITING_NETWORK_STATE==connectionState) {
					reports.add("Abort because WAITING_NETWORK_STATE <<<<<<<<<<<<");
					stop();
					return;
				}
				
				// If this event stops the first round, onRoundStopped creates the second round and
				// the same event is then passed to it below, where a SCHEDULE_RECONNECT marks it
				// started.
				if (firstRound!=null) {
					firstRound.onConnectionState(connectionState, serverInfo, layer);
				}
				
				if (secondRound!=null) {
					secondRound.onConnectionState(connectionState, serverInfo, layer);
				}
			}
			
			private void onRoundStopped(Round round) {
				// After the first round the second starts under the lite secure rule; after the
				// second, the diagnosis stops and runs the callback.
				if (firstRound==round) {
					firstRound=null;
					secondRound=new Round();
					secondRound.start(SelectRule.ALWAYS_LITE_SECURE);
				}
				if (secondRound==round) {
					reports.add("End <<<<<<<<<<<<");
					stop();
				}
			}
			
			private void registConnectionStateBroadcastReceiver() {
				// The flag keeps the receiver registered once at most; stop() clears it so the
				// next start registers again.
				if (!isReceiverRegistered) {
					isReceiverRegistered = true;
					final IntentFilter intentFilter = new IntentFilter();
					intentFilter.addAction("com.obtazo.nemo.android.service.CONNECTION_EVENT");
					getActivity().registerReceiver(receiver, intentFilter);
				}
			}
			
			/**
			 * Clears earlier reports and registers the receiver before the first round
			 * disconnects, so no state change is missed, then asks the service to broadcast its
			 * current state.
			 */
			public void start(Runnable onDone) {
				this.onDone=onDone;
				reports.clear();
				reports.add("\nStart >>>>>>>>>>>");
				registConnectionStateBroadcastReceiver();
				// Drops any second round left from an earlier run.
				secondRound=null;
				firstRound=new Round();
				firstRound.start(SelectRule.ALWAYS_SSL);
				
				ChattingAndroidService.requestCurrentConnectionState(getActivity());
			}

			private void stop() {
				if (isReceiverRegistered) {
					getActivity().unregisterReceiver(receiver);
					isReceiverRegistered = false;
				}
				// Restores the default layer rule so later connections are no longer forced to one
				// layer.
				EpFrameLayerSelector.INSTANCE.setSelectRule(SelectRule.DEFAULT);
				firstRound=null;
				secondRound=null;
				// onDone is cleared after it runs, so the callback fires at most once per start.
				if (onDone!=null) {
					onDone.run();
					onDone=null;
				}
			}

			public void terminate() {
				// Clearing onDone first makes stop() release the receiver and reset the rule
				// without calling back.
				onDone=null;
				stop();
			}
			
		}
	}
}
