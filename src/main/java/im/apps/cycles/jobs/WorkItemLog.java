/*
 * Writes a job's progress as an HTML page that grows while the job runs. The constructor opens the
 * body, beginStep adds an escaped heading, process adds an escaped line, and addResult writes the
 * outcome and closes the file. Writes are synchronized, and autoflush puts each line in the file
 * at once.
 */
package im.apps.cycles.jobs;

import im.common.ProgramError;
import im.common.io.Filename;
import im.common.testing.TemporaryDirectory;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nullable;

/** A job's log: an HTML file, written as the job goes. */
public class WorkItemLog {
    public static class Testing {
        public static WorkItemLog create() {
            return WorkItemLog.create(TemporaryDirectory.create().path().slash("log.html"));
        }
    }

    public static WorkItemLog create(Filename file) {
        try {
            return new WorkItemLog(new PrintStream(new FileOutputStream(file.asFile()), true, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw ProgramError.insteadOf(e);
        }
    }

    private WorkItemLog(PrintStream html) {
        _html = html;
        write("<html><body>");
    }

    public void addResult(boolean success) {
        write("<h3>" + (success ? "Succeeded" : "Failed") + "</h3></body></html>");
        // Closes the stream, so later writes do not reach the file; addResult has to be the last
        // call.
        _html.close();
    }

    public void beginStep(String name) {
        write("<h3>" + escape(name) + "</h3>");
        // Reads the field once, so the null check and the call use the same updater.
        final WorkItem.JobUpdater updater = _updater;
        if (updater != null) {
            updater.startStep(name);
        }
    }

    public void process(String text) {
        write(escape(text) + "<br>");
    }

    /** Each step begun is reported to the updater */
    void reportStepsTo(WorkItem.JobUpdater updater) {
        _updater = updater;
    }

    private static String escape(String text) {
        // The ampersand goes first; replaced later, it would also turn a just-made &lt; into
        // &amp;lt;.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private synchronized void write(String html) {
        _html.println(html);
    }

    private final PrintStream _html;
    @Nullable private WorkItem.JobUpdater _updater;
}
