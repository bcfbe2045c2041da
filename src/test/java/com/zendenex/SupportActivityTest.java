package com.zendenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import java.io.FileWriter;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 13 and 14: diagnostics, streaming diagnostics and sending the report. */
public class SupportActivityTest extends AppTestBase {

    private Activity open() {
        return Robolectric.buildActivity(SupportActivity.class).setup().get();
    }

    private static boolean reviewing(Activity activity) {
        return activity.findViewById(R.id.layoutView).getVisibility() == View.VISIBLE;
    }

    @Test
    public void diagnosticsRunEveryStepAndSendTheReport() throws Exception {
        loggedIn("ned@example.com");
        // The previous connection's log is openvpn_last.log in the files dir. Writing it before
        // the screen opens lets the report include its line.
        try (FileWriter log = new FileWriter(app.getFilesDir() + "/openvpn_last.log")) {
            log.write("CONNECTED earlier\n");
        }
        Activity activity = open();
        View screen = activity.getWindow().getDecorView();
        click(screen, app.getString(R.string.start_diagnostics));
        // The start button is disabled while the steps run and is enabled again once the report is
        // shown.
        assertFalse(activity.findViewById(R.id.btnStartDiagnostics).isEnabled());
        waitFor(() -> reviewing(activity));
        String report = text(screen, R.id.txtDiagContent);
        assertTrue(report.contains("Checking internet connectivity... OK\n"));
        assertTrue(report.contains("Checking API access... OK\n"));
        assertTrue(report.contains("Checking host connectivity... OK\n"));
        assertTrue(report.contains("Gathering extra information... OK\n"));
        assertTrue(report.contains("CONNECTED earlier"));
        assertTrue(activity.findViewById(R.id.btnStartDiagnostics).isEnabled());

        click(screen, app.getString(R.string.send));
        // Sending finishes later, so the test waits until the server holds exactly one note for
        // this user.
        waitFor(() -> server.notes("ned@example.com").size() == 1);
        JSONObject note = server.notes("ned@example.com").get(0);
        assertEquals("diagnostics", note.getString("type"));
        assertTrue(note.getString("data").contains("Gathering extra information:\n"));
        // After sending, the screen is back on layoutMain.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutMain).getVisibility());
    }

    @Test
    public void stepsFailWithoutAnAnswer() throws Exception {
        pointAtClosedPort();
        DiagnosticStep[] steps = {new InternetConnectivityStep(), new APIAccessStep()};
        // run is called on a separate thread, and the test reads status only after that thread has
        // ended.
        Thread run = new Thread(() -> {
            for (DiagnosticStep step : steps) {
                step.run();
            }
        });
        run.start();
        waitFor(() -> !run.isAlive());
        assertEquals("Failed", steps[0].status);
        assertEquals("Failed", steps[1].status);
        // The internet step logs Code: 0 when nothing answers on the closed port.
        assertTrue(steps[0].diagLog.contains("Code: 0"));
    }

    @Test
    public void streamingDiagnosticsSampleUntilFinishOrClose() throws Exception {
        loggedIn("ned@example.com");
        ActivityController<SupportActivity> controller = Robolectric.buildActivity(SupportActivity.class).setup();
        Activity activity = controller.get();
        View screen = activity.getWindow().getDecorView();
        click(screen, app.getString(R.string.start_streaming_diagnostics));
        // Finish is clicked right after starting, so the report holds only what was sampled so far
        // and still begins with the Netflix ports header.
        click(screen, "Finish");
        assertTrue(reviewing(activity));
        assertTrue(text(screen, R.id.txtDiagContent).startsWith("Netflix ports contacted:\n"));
        assertEquals(app.getString(R.string.click_start_streaming_diagnostics), text(screen, R.id.streaming_diag_status));

        click(screen, app.getString(R.string.cancel));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutMain).getVisibility());
        // Cancel sends nothing, so no note reaches the server.
        assertEquals(0, server.notes("ned@example.com").size());

        click(screen, app.getString(R.string.start_streaming_diagnostics));
        // The sampling thread is read by reflection from a private field before the activity is
        // torn down.
        Thread sampling = ReflectionHelpers.getField(activity, "streamingDiagnosticThread");
        controller.pause().stop().destroy();
        // Destroying the activity must end sampling; join waits at most 3000 ms before isAlive is
        // checked.
        sampling.join(3000);
        assertFalse(sampling.isAlive());
    }
}
