// Stand-in for the host's API: report constants.
package org.knime.core.util.report;

public final class ReportingConstants {

    private ReportingConstants() {
    }

    public enum RptOutputFormat {
        HTML, PDF, DOC, XLS, PPT, ODT, ODS, ODP
    }
}
