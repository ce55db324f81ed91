/*
 * Gathers a GeoHash's neighbouring cells, as returned by getAdjacent, into a list for reporting.
 * The constructor looks up every neighbour at once: indices 0 to 3 from the root, then indices 1
 * and 2 from both the index-0 and the index-3 neighbour. toList then returns the non-null cells in
 * a fixed order. The root must be non-null, and a null neighbour is skipped along with the cells
 * that would have been looked up from it.
 */
package com.talrovel.accuroam.core.b.reports;

import java.util.ArrayList;
import java.util.List;

public class ReportCollector {

    private GeoHash root;

    private GeoHash firstReport;
    private GeoHash secondReport;
    private GeoHash thirdReport;
    private GeoHash fourthReport;

    private GeoHash firstReportSub;
    private GeoHash secondReportSub;

    private GeoHash fourthReportSub;
    private GeoHash fourthReportExtra;

    public ReportCollector(GeoHash geoToReport) {
        this.root = geoToReport;

        // getAdjacent is called on root directly, so a null root throws NullPointerException here.
        firstReport = root.getAdjacent(0);
        secondReport = root.getAdjacent(1);
        thirdReport = root.getAdjacent(2);
        fourthReport = root.getAdjacent(3);

        if (firstReport != null) {
            firstReportSub = firstReport.getAdjacent(1);
            secondReportSub = firstReport.getAdjacent(2);
        }else{
            firstReportSub = null;
            secondReportSub = null;
        }

        if (fourthReport != null) {
            fourthReportSub = fourthReport.getAdjacent(1);
            fourthReportExtra = fourthReport.getAdjacent(2);
        } else {
            fourthReportSub = null;
            fourthReportExtra = null;
        }
    }
    
    /**
     * Builds a new list on each call, in the order first, fourth, second, third, then the two
     * cells from the first and the two from the fourth. It holds at most eight cells and never the
     * root itself.
     */
    public List<GeoHash> toList() {
        List<GeoHash> reportList = new ArrayList<GeoHash>();
        if (firstReport != null)
            reportList.add(firstReport);
        if (fourthReport != null)
            reportList.add(fourthReport);
        if (secondReport != null)
            reportList.add(secondReport);
        if (thirdReport != null)
            reportList.add(thirdReport);

        if (firstReportSub != null) {
            reportList.add(firstReportSub);
        }
        if (secondReportSub != null)
            reportList.add(secondReportSub);


        if (fourthReportSub != null)
            reportList.add(fourthReportSub);
        if (fourthReportExtra != null) {
            reportList.add(fourthReportExtra);
        }


        return reportList;
    }

}
