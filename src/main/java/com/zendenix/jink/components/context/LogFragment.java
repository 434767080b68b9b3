/*
 * Builds a plain-text diagnostic report, shows it in a text view, and offers buttons to refresh
 * it, copy it to the clipboard or send it through an email chooser. onAttach applies the build
 * guard described there and then reads the package name and PackageInfo into fields that
 * getSysInfo prints later. getReport joins a UTC timestamp line, the app, device and firmware
 * block from getSysInfo, and the logcat dump from getLog. The first display and each button call
 * it again, so every action captures the log as it is at that moment. Emailing also writes the
 * report to a file on a background task and attaches that file.
 */
package com.zendenix.jink.components.context;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zendenix.jink.R;
import com.zendenix.jink.utils.StorageUtils;
import com.zendenix.jink.utils.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class LogFragment extends Fragment{
    /**
     * Ends every report line, including each logcat line that getLog reads back, so the view, the
     * clipboard text and the saved file all use the same newline.
     */
    private final String LINE_SEPARATOR = "\n";
    private TextView mOutput;
    private Button mEmail,mCopy,mRefresh;
    /**
     * Set in onAttach before the PackageInfo lookup, so it holds the real name even when that
     * lookup throws.
     */
    private String mPackageName = "";
    private PackageInfo mPackageInfo;

    public static LogFragment newInstance() {
        return new LogFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The build type is fixed at compile time; this build refuses to show logs.
        if("MASTER".equalsIgnoreCase("MASTER")){
            throw new IllegalAccessError("DO NOT put log on the production.");
        }
        // Get app version.
        try {
            final PackageManager pm = activity.getPackageManager();
            mPackageName = activity.getPackageName();
            // Flags of 0 ask for no optional sections, but versionName and versionCode are still
            // filled and are all that getSysInfo reads.
            mPackageInfo = pm.getPackageInfo(mPackageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_log, container, false);
        // These views are wired in onActivityCreated, which runs after onCreateView, so the
        // listeners are attached only once the views exist.
        mOutput  = (TextView) v.findViewById(R.id.log_output);
        mEmail    = (Button) v.findViewById(R.id.log_email);
        mCopy    = (Button) v.findViewById(R.id.log_copy);
        mRefresh = (Button) v.findViewById(R.id.log_refresh);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendEmail();
            }
        });
        mCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copyToClipboard();
            }
        });
        mRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOutput.setText(getReport());
            }
        });
        // The report is built as soon as the view is ready; the refresh button repeats exactly
        // this call.
        mOutput.setText(getReport());
    }

    private String getReport(){
        // The literal 'Z' suffix claims UTC, which holds only because the next line sets the
        // formatter's zone to UTC; without that, local time would be printed with a Z after it.
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        final StringBuilder builder = new StringBuilder();
        builder.append("Log: " + sdf.format(new Date()))
               .append(LINE_SEPARATOR);
        builder.append(getSysInfo());
        builder.append(getLog());
        return builder.toString();
    }

    private String getLog() {
        // -d dumps the current log buffer and exits, so the read loop below ends when the process
        // closes its output; -v time puts a timestamp on each line.
        String cmd = "logcat -d -v time";
        StringBuilder info = new StringBuilder("");
        info.append("\n************ LOG ************\n");
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(cmd);
            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));

            String line;
            final StringBuilder log = new StringBuilder();
            // readLine strips line terminators, so one is added back after each line.
            while ((line = bufferedReader.readLine()) != null) {
                log.append(line).append(LINE_SEPARATOR);
            }
            info.append(log.toString());
        } catch (IOException e) {
            // Nothing to do.
        } finally {
            // Runs after a read failure too, closing the stream and ending the process; on
            // IOException the returned text holds only the section header.
            if (process != null) {
                StorageUtils.closeQuietly(process.getInputStream());
                process.destroy();
            }
        }
        return info.toString();
    }

    private String getSysInfo() {
        final StringBuilder info = new StringBuilder("");
        // The phone number is fetched from the shared data helper each time the report is built,
        // so it reflects the user current at that moment.
        info.append("\n************ APP INFORMATION ***********\n")
            .append("Package: ")
            .append(mPackageName).append(LINE_SEPARATOR)
            .append("Version Name: ")
            .append(mPackageInfo.versionName).append(LINE_SEPARATOR)
            .append("Version Code: ")
            .append(mPackageInfo.versionCode).append(LINE_SEPARATOR)
            .append("Phone number: ")
            .append(Utils.getDataHelper().getCurrentUserPhone()).append(LINE_SEPARATOR);

        info.append("\n************ DEVICE INFORMATION ***********\n")
            .append("Brand: ")
            .append(Build.BRAND).append(LINE_SEPARATOR)
            .append("Device: ")
            .append(Build.DEVICE).append(LINE_SEPARATOR)
            .append("Model: ")
            .append(Build.MODEL).append(LINE_SEPARATOR)
            .append("Id: ")
            .append(Build.ID).append(LINE_SEPARATOR)
            .append("Product: ")
            .append(Build.PRODUCT).append(LINE_SEPARATOR);

        info.append("\n************ FIRMWARE ************\n")
            .append("SDK: ")
            .append(Build.VERSION.SDK).append(LINE_SEPARATOR)
            .append("Release: ")
            .append(Build.VERSION.RELEASE).append(LINE_SEPARATOR)
            .append("Incremental: ")
            .append(Build.VERSION.INCREMENTAL).append(LINE_SEPARATOR);
        return info.toString();
    }

    private void sendEmail() {
        // The report passed to execute is built on the calling thread, logcat read included; only
        // the file write and the intent setup run in doInBackground.
        new AsyncTask<String,Integer,Intent>(){
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Disabled so that a second tap cannot start another task writing the same
                // log.txt; onPostExecute re-enables it whatever the outcome.
                mEmail.setEnabled(false);
            }

            @Override
            protected Intent doInBackground(String... params) {
                final File file = saveToFile(params[0]);
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_EMAIL, new String[]{"developer1@mail.example", "developer2@mail.example"});
                i.putExtra(Intent.EXTRA_SUBJECT, "Jink log report.");
                // The report goes both into the message body and into the attached file.
                i.putExtra(Intent.EXTRA_TEXT, params[0]);
                // If the file could not be written or read, the whole intent is dropped rather
                // than sent without an attachment, and onPostExecute shows a toast for the null.
                if (file != null && file.exists() && file.canRead()) {
                    final Uri uri = Uri.fromFile(file);
                    i.putExtra(Intent.EXTRA_STREAM, uri);
                } else {
                    i = null;
                }
                return i;
            }

            @Override
            protected void onPostExecute(Intent i) {
                super.onPostExecute(i);
                mEmail.setEnabled(true);
                if (i == null) {
                    // The log file could not be attached.
                    Toast.makeText(getActivity(), "Cannot attach log file.", Toast.LENGTH_SHORT).show();
                } else {
                    startActivity(Intent.createChooser(i, "Send email..."));
                }
            }
        }.execute(getReport());
    }
    /**
     * Returns true only when the clip was set; any exception while building or setting it is
     * caught, shown as a failure toast, and yields false.
     */
    public boolean copyToClipboard(){
        boolean result = false;
        try {
            ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(android.content.Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("com.zendenix.com.jink.log.clipboard", getReport());
            clipboard.setPrimaryClip(clip);
            Toast.makeText(getActivity(), "Copy to clipboard Success", Toast.LENGTH_SHORT).show();
            result = true;
        } catch (Exception e) {
            Toast.makeText(getActivity(), "Copy to clipboard Fail", Toast.LENGTH_SHORT).show();
        }
        return result;
    }
    /**
     * FileWriter without append truncates, so each send replaces the previous log.txt. Returns
     * null when opening or writing fails; an error on close is ignored and the file is still
     * returned.
     */
    private File saveToFile(String log) {
        BufferedWriter writer = null;
        final File file = StorageUtils.getFile("log.txt");
        try {
            writer = new BufferedWriter(new FileWriter(file));
            writer.write(log);
        } catch (IOException e) {
            return null;
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {}
            }
        }
        return file;
    }
}
