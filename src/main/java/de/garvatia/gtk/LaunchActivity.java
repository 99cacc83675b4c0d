/*
 * Launch screen that decides whether to open the main screen at once or to fetch the pib first. On
 * a normal start it opens MCPActivity after refreshing download states in the background. If the
 * last pib update is more than a day old and a network is up, it also starts an update whose
 * result is not waited for. On first start or after an upgrade it goes through proceedToNext. That
 * path downloads the pib, opens the main screen on success and retries on failure up to a limit.
 * Offline, it either opens the main screen when packages exist or shows a blocking dialog whose
 * button tries again.
 */
package de.garvatia.gtk;

import android.app.AlarmManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.porsche.cn.goodtoknow.R;

import de.garvatia.AppApplication;
import de.garvatia.BaseActivity;
import de.garvatia.gtk.data.ContentPackageManager;
import de.garvatia.gtk.fonts.PorscheNextTextView;

public class LaunchActivity extends BaseActivity {
    private GTKApp app;
    /**
     * Hidden while the offline dialog is shown, and made visible again when its button starts a
     * retry.
     */
    ProgressBar progressBar;
    private ContentPackageManager contentManager;

    /**
     * Counts failed pib and legal package downloads in this activity; after 10 failures the main
     * screen opens anyway.
     */
    private int pibRetryCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            // Runs before super.onCreate, and runs again in onResume.
            applyOrientation();

            super.onCreate(savedInstanceState);
            setContentView(R.layout.acitivity_launch);

            progressBar = (ProgressBar) findViewById(R.id.progressBar);

            // A null application context skips all startup work, so the launch layout stays on
            // screen with nothing started.
            app = (GTKApp) AppApplication.getAppContext();
            if (app != null) {
                contentManager = app.getContentManager();
                if (!GTKApp.isFirstStart() && !GTKApp.isUpgraded()) {
                    long lastUpdate = PreferenceStore.getInstance().getLong("pg.lastpibupdate");
                    // INTERVAL_DAY is 24 hours in milliseconds. Passing false gives updatePib no
                    // listener, so this refresh does not delay or redirect navigation, and
                    // openMain runs straight after.
                    if (lastUpdate + AlarmManager.INTERVAL_DAY < System.currentTimeMillis() && app.isNetworkConnected())
                        downloadPib(false);
                    openMain(true);
                } else {
                    proceedToNext();
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            applyOrientation();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    final void proceedToNext() {
        try {
            // Connectivity is checked again on every retry, so a connection that appears later
            // switches this path to a download.
            if (app.isNetworkConnected()) {
                downloadPib(true);
            } else {
                // Offline but with at least one package known, the main screen opens after a
                // refresh on the calling thread.
                if (contentManager.getPackageList().size() > 0) {
                    openMain(false);
                } else {
                    try {
                        // Posted to the UI thread because proceedToNext is also reached from the
                        // pib listener, whose thread may not be the main one.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(LaunchActivity.this);
                                    final View view = getLayoutInflater().inflate(R.layout.pib_error_dialog, null);
                                    Button button = (Button) view.findViewById(R.id.button);

                                    PorscheNextTextView messageView = (PorscheNextTextView) view.findViewById(android.support.design.R.id.message);
                                    // Appends the no-internet text to whatever message the dialog
                                    // layout already holds.
                                    messageView.setText(messageView.getText() + " " + getResources().getString(R.string.no_internet_body));

                                    dialogBuilder.setView(view);
                                    // Not cancelable, so the button is the only way out of the
                                    // dialog.
                                    dialogBuilder.setCancelable(false);

                                    final AlertDialog dialog = dialogBuilder.create();
                                    button.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            try {
                                                progressBar.setVisibility(View.VISIBLE);
                                                dialog.dismiss();
                                                // Re-runs the whole check, so while still offline
                                                // and without packages the dialog simply appears
                                                // again.
                                                proceedToNext();
                                            } catch (Throwable t) {
                                                t.printStackTrace();
                                            }
                                        }
                                    });

                                    progressBar.setVisibility(View.GONE);
                                    dialog.show();
                                } catch (Throwable t) {
                                    t.printStackTrace();
                                }
                            }
                        });
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }

            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private void downloadPib(boolean shouldOpenMain) {
        try {
            // Stays null when shouldOpenMain is false, so the update then runs without any
            // callback into this activity.
            ContentPackageManager.PibUpdateListener pibUpdateListener = null;
            if (shouldOpenMain) {
                pibUpdateListener = new ContentPackageManager.PibUpdateListener() {
                    @Override
                    public void onSuccess() {
                        try {
                            Log.i(LaunchActivity.class.toString(), "New pib received. Launching app");
                            openMain(false);
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure() {
                        try {
                            Log.e(LaunchActivity.class.toString(), "Pib download failed");
                            // The counter lives on the activity and is never reset. Failures 1 to
                            // 9 retry, and the 10th opens the main screen without a new pib.
                            pibRetryCount++;
                            if (pibRetryCount < 10) {
                                final Thread currentThread = Thread.currentThread();
                                // Waits 500 ms only off the main thread, so a callback on the main
                                // thread retries at once instead of blocking the UI.
                                if (currentThread != null && !currentThread.equals(Looper.getMainLooper().getThread())) {
                                    try {
                                        Thread.sleep(500);
                                    } catch (InterruptedException ignore) {

                                    }
                                }
                                // The retry goes through proceedToNext, which may end in the
                                // offline dialog if the connection dropped in between.
                                proceedToNext();
                            } else {
                                openMain(false);
                            }
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }

                    @Override
                    public void onLegalPackageFailed() {
                        try {
                            Log.e(LaunchActivity.class.toString(), "Legal package download failed");
                            // A failed legal package download counts as a failed pib download, so
                            // it is retried under the same limit.
                            onFailure();
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                };
            }

            // Both failure callbacks funnel into the same retry counter, so mixed pib and legal
            // package failures share the limit of 10.
            contentManager.updatePib(pibUpdateListener);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private void openMain(boolean checkDownloadsOnOpen) {
        try {
            if (checkDownloadsOnOpen) {
                // Refreshes download states off the main thread, then starts the main screen from
                // onPostExecute on the UI thread.
                AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                    private Void readAllDownloads() {
                        try {
                            final long startTime = System.currentTimeMillis();
                            contentManager.refreshDownloadStates();
                            final long elapsedTime = System.currentTimeMillis() - startTime;
                            System.out.println("contentPackageManager.readAllDownloads() took " + elapsedTime + "ms");
                            // Example: a refresh that took 30 ms is followed by a 70 ms sleep, so
                            // the launch screen stays at least 100 ms; one taking 150 ms adds no
                            // wait.
                            if (elapsedTime < 100) {
                                //Show splashscreen for atleast 100 ms ;)
                                Thread.currentThread().sleep(100 - elapsedTime);
                            }
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    protected Void doInBackground(Void... params) {
                        return readAllDownloads();
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        try {
                            super.onPostExecute(aVoid);
                            Intent intent = new Intent(LaunchActivity.this, MCPActivity.class);
                            startActivity(intent);
                            // Finishing removes the launch screen, so Back from the main screen
                            // does not return to it.
                            finish();
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                };
                task.execute();
            } else {
                // Unlike the other branch, this refresh runs on the calling thread before the main
                // screen starts.
                contentManager.refreshDownloadStates();
                Intent intent = new Intent(LaunchActivity.this, MCPActivity.class);
                startActivity(intent);
                finish();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
