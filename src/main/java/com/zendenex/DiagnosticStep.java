/*
 * Base for one diagnostic check. start sets status to Testing, a subclass's run does the work and
 * sets status, and stop marks it completed. line formats description and status for display, and
 * log appends to diagLog.
 */
package com.zendenex;

class DiagnosticStep {

    public String status;
    public String description;
    public String diagLog;
    public Boolean started;
    public Boolean completed;

    public DiagnosticStep() {
        status = "";
        description = "";
        diagLog = "";
        started = false;
        completed = false;
    }

    public void start() {
        status = "Testing";
        started = true;
    }

    public void run() {
        // overridden in child class
    }

    public void stop() {
        completed = true;
    }

    public String line() {
        return description+"... "+status;
    }

    public void log(String entry) {
        diagLog += entry+"\n";
    }
}
