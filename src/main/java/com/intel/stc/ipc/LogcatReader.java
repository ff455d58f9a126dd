/*
 * Runs logcat in long format for the SDK_ log tags and forwards each parsed entry to the platform
 * through ControlSession.sendLog. run groups output lines into entries, hands each group to
 * parseLogLines, and repeats until stopRequested is set or the stream ends. parseLogLines splits
 * the header into time, pid, tid, priority and tag, joins the message lines, and maps tag and
 * priority to the numbers sendLog takes. The creator must set tag and control before starting the
 * thread.
 */
package com.intel.stc.ipc;

import com.intel.stc.events.StcException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;

final class LogcatReader implements Runnable {
    /**
     * Volatile because another thread sets it; run checks it only between lines, so a stop waits
     * until a blocked readLine returns.
     */
    volatile boolean stopRequested = false;
    public String tag;
    public ControlSession control;

    LogcatReader() {
    }

    // Parses one "logcat -v long" entry: a "[ date time pid: tid prio/tag ]" header followed by message lines.
    private void parseLogLines(ArrayList<String> lines) {
        int i;
        int lines_sz = lines.size();
        try {
            // An entry needs the header plus at least one message line; anything shorter, or a
            // header that fails any split check below, is dropped silently.
            if (lines_sz > 1) {
                // Example header "[ MM-DD HH:MM:SS.mmm  1234: 5678 I/SDK_Application ]": splitting
                // on "[ " leaves an empty prefix, then spaces give "MM-DD" and "HH:MM:SS.mmm", the
                // colon gives pid "1234", spaces give tid "5678", and the slash gives priority "I"
                // and "SDK_Application ]".
                String[] parts = lines.get(0).split("\\[ ", 2);
                if (parts.length == 2 && parts[0].isEmpty()) {
                    parts = parts[1].split("[ ]+", 2);
                    if (2 == parts.length && parts[0].length() > 2) {
                        String time_str = parts[0];
                        parts = parts[1].split("[ ]+", 2);
                        if (2 == parts.length && parts[0].length() > 2) {
                            // The header carries no year, so the current calendar year is
                            // inserted: "MM-DD" and "HH:MM:SS.mmm" become "MM/DD/<year>
                            // HH:MM:SS.mmm".
                            String timestamp = time_str.replace('-', '/') + "/" + Integer.toString(Calendar.getInstance().get(Calendar.YEAR)) + " " + parts[0];
                            String tmp = parts[1];
                            parts = tmp.split("\\:[ ]*", 2);
                            if (2 == parts.length && parts[0].length() > 0) {
                                String pid_str = parts[0];
                                parts = parts[1].split("[ ]+", 2);
                                if (2 == parts.length && parts[0].length() > 0) {
                                    String tid_str = parts[0];
                                    parts = parts[1].split("\\/", 2);
                                    if (2 == parts.length && parts[0].length() > 0 && parts[1].length() > 1) {
                                        String prio_str = parts[0];
                                        // Drops the last two characters, the space and closing
                                        // bracket, leaving the tag, which is trimmed below.
                                        tmp = parts[1].substring(0, parts[1].length() - 2);
                                        parts[0] = lines.get(1);
                                        // Message lines after the first are joined with the
                                        // literal marker "[newline]" so the entry travels as one
                                        // string.
                                        for (i = 2; i < lines.size(); i++) {
                                            parts[0] = parts[0] + "[newline]";
                                            String[] strArr = parts;
                                            strArr[0] = strArr[0] + lines.get(i);
                                        }
                                        String sdkTag = tmp.trim();
                                        int tag;
                                        if (sdkTag.equals("SDK_Application")) {
                                            tag = 1;
                                        } else if (sdkTag.equals("SDK_Registration")) {
                                            tag = 2;
                                        } else if (sdkTag.equals("SDK_ProximityDiscovery")) {
                                            tag = 4;
                                        } else if (sdkTag.equals("SDK_CloudDiscovery")) {
                                            tag = 8;
                                        } else if (sdkTag.equals("SDK_Invitation")) {
                                            tag = 16;
                                        } else if (sdkTag.equals("SDK_DataStream")) {
                                            tag = 32;
                                        } else if (sdkTag.equals("SDK_All")) {
                                            tag = 1023;
                                        } else {
                                            // A tag outside this list is reported with the same
                                            // value 1023 as SDK_All.
                                            tag = 1023;
                                        }
                                        int pid = Integer.parseInt(pid_str);
                                        String msg = parts[0].trim();
                                        int tid;
                                        // A tid printed in hex such as "0x1a2b" splits on x into
                                        // two parts and is parsed base 16, giving 6699; a plain
                                        // decimal tid is parsed directly.
                                        String[] hexParts = tid_str.split("x");
                                        if (2 == hexParts.length) {
                                            tid = Integer.parseInt(hexParts[1], 16);
                                        } else {
                                            tid = Integer.parseInt(tid_str);
                                        }
                                        String prio = prio_str.substring(0, 1);
                                        int priority;
                                        if (prio.compareTo("F") == 0) {
                                            priority = 7;
                                        } else if (prio.compareTo("E") == 0) {
                                            priority = 5;
                                        } else if (prio.compareTo("W") == 0) {
                                            priority = 4;
                                        } else if (prio.compareTo("I") == 0) {
                                            priority = 3;
                                        } else if (prio.compareTo("D") == 0) {
                                            priority = 2;
                                        } else {
                                            priority = 1;
                                        }
                                        // Flags are 0 and no binary buffer is sent; a StcException
                                        // from sendLog is swallowed so one failed entry does not
                                        // stop the reader.
                                        this.control.sendLog(this.tag, tag, sdkTag, priority, msg, timestamp, pid, tid, 0, null);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (StcException e) {
        }
    }

    @Override
    public void run() {
        Process proc = null;
        BufferedReader reader = null;
        try {
            // The filter shows the six SDK_ tags at verbose level and silences every other tag
            // with *:S; long format puts a bracketed header line before each message.
            proc = Runtime.getRuntime().exec("logcat -v long SDK_Application:V SDK_Registration:V SDK_ProximityDiscovery:V SDK_CloudDiscovery:V SDK_Invitation:V SDK_DataStream:V *:S");
            reader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
            boolean eof = false;
            do {
                ArrayList<String> lines = new ArrayList<>();
                do {
                    String ln = reader.readLine();
                    // In long format an empty line closes one entry. A null line, meaning end of
                    // stream, also ends the entry, and the reader stops after parsing it.
                    if (ln == null || ln.length() == 0) {
                        eof = ln == null;
                        break;
                    }
                    lines.add(ln);
                } while (!this.stopRequested);
                // Each collected group is parsed even when stopping or at end of stream, so the
                // last entry is still attempted.
                parseLogLines(lines);
            } while (!this.stopRequested && !eof);
        } catch (IOException e) {
        } finally {
            // Runs on every exit path, including an IOException from exec or readLine, so the
            // logcat process is destroyed when the reader stops.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
            if (proc != null) {
                proc.destroy();
            }
        }
    }
}
