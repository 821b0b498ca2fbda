/*
 * Parses an XML migration document into MigrationObjects, one per job, ssh, jobMetaNode, jdbc,
 * generalConnection or controlTest element, each tagged with a type and carrying a name and
 * encoded content. initialize must run first to fill the list. runMigrationCheck then calls
 * migrate(true) on each object, grouped by type, and runMigration calls migrate(false) the same
 * way. Every step appends lines to the output field through info and title. Since output is never
 * reset, each public method returns the text of all calls so far.
 */
package org.ixveria.util;

import java.util.ArrayList;
import java.util.List;

import org.ixveria.messaging.metadata.MigrationObject;
import org.ixveria.share.Helper;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MigrationUtility {

    String xmlData = "";
    List<MigrationObject> migrationObjects = null;
    Document doc = null;

    /**
     * Accumulated report text; it is empty until the first info call.
     */
    String output = "";

    public MigrationUtility(String migration_data) {
        xmlData = migration_data;
        migrationObjects = new ArrayList<MigrationObject>();
    }


    public String initialize() throws Exception {

        // The list is never cleared, so calling initialize twice adds every object again.
        doc = Helper.xmlStringToDocument(xmlData);

        NodeList jobNodes = null;
        NodeList sshNodes = null;
        NodeList jdbcNodes = null;
        NodeList generalNodes = null;
        NodeList controlTestNodes = null;
        NodeList jobMetaNodes = null;


        // Searches the whole document, so exactly one "migration" element may exist at any depth,
        // not only as the root.
        NodeList migrationNode = doc.getElementsByTagName("migration");

        if (migrationNode.getLength() != 1) {
            throw new Exception("Invalid xml data..");
        }

        // A failure here leaves the list null and the matching block below is skipped;
        // getElementsByTagName matches descendants at any depth, so nested elements with these
        // tags are collected too.
        try {
            jobNodes = ((Element) migrationNode.item(0)).getElementsByTagName("job");
        } catch (Exception ex) {}

        try {
            sshNodes = ((Element) migrationNode.item(0)).getElementsByTagName("ssh");
        } catch (Exception ex) {}

        try {
            jdbcNodes = ((Element) migrationNode.item(0)).getElementsByTagName("jdbc");
        } catch (Exception ex) {}

        try {
            generalNodes = ((Element) migrationNode.item(0)).getElementsByTagName("generalConnection");
        } catch (Exception ex) {}

        try {
            controlTestNodes = ((Element) migrationNode.item(0)).getElementsByTagName("controlTest");
        } catch (Exception ex) {}

        try {
            jobMetaNodes = ((Element) migrationNode.item(0)).getElementsByTagName("jobMetaNode");
        } catch (Exception ex) {}



        title("Initialize...");


        // The blocks run in the order job, ssh, jobMeta, jdbc, general, control test; this only
        // orders the list, since the run methods filter by type.
        if (jobNodes != null) {
            for (int i = 0; i < jobNodes.getLength(); i++) {
                // Either value is null when its child tag is missing, and the object is still
                // added with it.
                String nodeName = getValue("jobName", jobNodes.item(i));
                String nodeData = getValue("jobContentEncoded", jobNodes.item(i));

                migrationObjects.add(new MigrationObject("JOB", nodeName, nodeData));

            } // for-loop
            // The total counts every element found, including those with missing children.
            info("Total Workflow(s): " + jobNodes.getLength());
        } // workflow(s)


        if (sshNodes != null) {
            for (int i = 0; i < sshNodes.getLength(); i++) {
                String nodeName = getValue("sshName", sshNodes.item(i));
                String nodeData = getValue("sshContentEncoded", sshNodes.item(i));

                migrationObjects.add(new MigrationObject("SSH", nodeName, nodeData));

            } // for-loop
            info("Total SSH Connection(s): " + sshNodes.getLength());
        } // ssh connection(s)

        if (jobMetaNodes != null) {
            for (int i = 0; i < jobMetaNodes.getLength(); i++) {
                String nodeName = getValue("jobName", jobMetaNodes.item(i));
                String nodeData = getValue("jobContentEncoded", jobMetaNodes.item(i));

                migrationObjects.add(new MigrationObject("JobMeta", nodeName, nodeData));

            } // for-loop
            info("Total JobMeta Definitions: " + jobMetaNodes.getLength());
        } // jobmeta definition(s)


        if (jdbcNodes != null) {
            for (int i = 0; i < jdbcNodes.getLength(); i++) {
                String nodeName = getValue("jdbcName", jdbcNodes.item(i));
                String nodeData = getValue("jdbcContentEncoded", jdbcNodes.item(i));

                migrationObjects.add(new MigrationObject("JDBC", nodeName, nodeData));

            } // for-loop
            info("Total JDBC Connection(s): " + jdbcNodes.getLength());
        } // jdbc connection(s)

        if (generalNodes != null) {
            for (int i = 0; i < generalNodes.getLength(); i++) {
                String nodeName = getValue("generalConnectionName", generalNodes.item(i));
                String nodeData = getValue("generalConnectionContentEncoded", generalNodes.item(i));

                migrationObjects.add(new MigrationObject("GENERAL", nodeName, nodeData));

            } // for-loop
            info("Total General Connection(s): " + generalNodes.getLength());
        } // general connection(s)

        if (controlTestNodes != null) {
            for (int i = 0; i < controlTestNodes.getLength(); i++) {
                String nodeName = getValue("controlTestName", controlTestNodes.item(i));
                String nodeData = getValue("controlTestDataEncoded", controlTestNodes.item(i));

                migrationObjects.add(new MigrationObject("CONTROLTEST", nodeName, nodeData));

            } // for-loop
            info("Total Control Test(s): " + controlTestNodes.getLength());
        } // control test(s)

        return output;

    }


    /**
     * Runs a dry pass. The list is scanned once per type, so the report always lists workflows,
     * JobMeta, SSH, JDBC, general connections and control tests in that order, whatever the XML
     * order. An exception from migrate propagates before the return, though the lines added so far
     * stay in output.
     */
    public String runMigrationCheck() throws Exception {

        title("Workflow(s)");
        for (MigrationObject obj : migrationObjects) {

            if (Helper.match(obj.objectType, "JOB")) {
                // The text returned by migrate becomes one report line, followed by a "-"
                // separator.
                info(obj.migrate(true));
                info("-");
            }
        }

        title("JobMeta(s)");
        for (MigrationObject obj : migrationObjects) {

            if (Helper.match(obj.objectType, "JobMeta")) {
                info(obj.migrate(true));
                info("-");
            }
        }

        title("SSH Connection(s)");
        for (MigrationObject obj : migrationObjects) {

            if (Helper.match(obj.objectType, "SSH")) {
                info(obj.migrate(true));
                info("-");
            }
        }


        title("JDBC Connection(s)");
        for (MigrationObject obj : migrationObjects) {

            if (Helper.match(obj.objectType, "JDBC")) {
                info(obj.migrate(true));
                info("-");
            }
        }

        title("General Connection(s)");
        for (MigrationObject obj : migrationObjects) {

            if (Helper.match(obj.objectType, "GENERAL")) {
                info(obj.migrate(true));
                info("-");
            }
        }


        title("Control Test(s)");
        for (MigrationObject obj : migrationObjects) {

            if (Helper.match(obj.objectType, "CONTROLTEST")) {
                info(obj.migrate(true));
                info("-");
            }
        }

        info("Migration Check Completed..");


        return output;
    }


    /**
     * Makes the same six passes as runMigrationCheck but with migrate(false); its lines are
     * appended after any text from earlier calls on this instance.
     */
    public String runMigration() throws Exception {

        title("Workflow(s)");
        for (MigrationObject obj : migrationObjects) {

            if (Helper.match(obj.objectType, "JOB")) {
                info(obj.migrate(false));
                info("-");
            }
        }

        title("JobMeta(s)");
        for (MigrationObject obj : migrationObjects) {

            if (Helper.match(obj.objectType, "JobMeta")) {
                info(obj.migrate(false));
                info("-");
            }
        }

        title("SSH Connection(s)");
        for (MigrationObject obj : migrationObjects) {

            if (Helper.match(obj.objectType, "SSH")) {
                info(obj.migrate(false));
                info("-");
            }
        }


        title("JDBC Connection(s)");
        for (MigrationObject obj : migrationObjects) {

            if (Helper.match(obj.objectType, "JDBC")) {
                info(obj.migrate(false));
                info("-");
            }
        }

        title("General Connection(s)");
        for (MigrationObject obj : migrationObjects) {

            if (Helper.match(obj.objectType, "GENERAL")) {
                info(obj.migrate(false));
                info("-");
            }
        }


        title("Control Test(s)");
        for (MigrationObject obj : migrationObjects) {

            if (Helper.match(obj.objectType, "CONTROLTEST")) {
                info(obj.migrate(false));
                info("-");
            }
        }

        info("-");
        info("-");
        info("-");
        info("-");
        info("-");
        info("Migration Process Completed..");

        return output;
    }


    /**
     * A newline is inserted only between messages. Example: with output empty,
     * title("Initialize...") has its two blank lines add nothing, so output becomes
     * "Initialize...\n" followed by the dashes; a later info("x") appends "\nx".
     */
    void info(String message) {
        if (output.length() == 0) {
            output = message;
        } else {
            output = output + "\n" + message;
        }
    }

    void title(String title_name) {
        info("");
        info("");
        info(title_name);
        info("------------------------------------------------------------");
    }

    /**
     * Uses the same joining rule as info, with an "ERROR: " prefix.
     */
    void error(String message) {
        if (output.length() == 0) {
            output = "ERROR: " + message ;
        } else {
            output = output + "\n" + "ERROR: " + message;
        }
    }


    /**
     * The cast sits outside any try, so a node that is not an Element throws ClassCastException to
     * the caller instead of yielding null.
     */
    String getValue(String tag, Node node_input) {
        return getValue(tag, (Element) node_input);
    }

    String getValue(String tag, Element element) {
        try {
            // Returns the text of the first matching descendant at any depth. When none exists,
            // item(0) is null, the resulting exception is caught, its stack trace is printed and
            // null is returned.
            return element.getElementsByTagName(tag).item(0).getTextContent();
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

}
