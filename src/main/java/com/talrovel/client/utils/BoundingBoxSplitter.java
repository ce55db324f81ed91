package com.talrovel.client.utils;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.util.BoundingBox;

import com.talrovel.accuroam.core.support.AppLog;
import com.talrovel.client.FeatureFlags;

/**
 * Subtracts one latitude/longitude box from another. Boxes are built as BoundingBox(north, east,
 * south, west). The returned pieces together cover the part of box outside master.
 */
public class BoundingBoxSplitter {

    private static final String logTag = FeatureFlags.logTag(BoundingBoxSplitter.class);

    /**
     * Edges count as inside, so a point on master's border returns true.
     */
    private static boolean isPointInside(BoundingBox master, double lat, double lon){
        boolean flag= false;
        if (lat <= master.getLatNorth() && lat >= master.getLatSouth()) {
            if (lon <= master.getLonEast() && lon >= master.getLonWest()) {
                flag = true;
            }
        }
        return flag;
    }

    /**
     * Splits box into the parts that lie outside master.
     * @param box area of interest
     * @param master area to subtract from box
     * @return the remaining parts of box
     */
    public static List<BoundingBox> subtractBox(final BoundingBox box, final BoundingBox master) throws BoundsMismatchException, SplitCaseException {

        // The tests run in a fixed order, and each later branch assumes every earlier test failed.
        // Reordering them sends a case to the wrong split or to a SplitCaseException.
        if (AppLog.debugEnabled) { AppLog.logDebug(logTag, "Checking " + box + " against " + master); }

        final List<BoundingBox> returnBoxList = new ArrayList<>();

        // Take box N=10 S=0 W=-10 E=0 and master N=5 S=-5 W=-5 E=5. S,E (0,0) is inside, while N
        // and W are outside. The result is the north strip (10,0,5,-10) plus the lower-left piece
        // (5,-5,0,-10).
        if (isPointInside(master, box.getLatSouth(), box.getLonEast())) {
            //coordinate S,E is inside the master box  (aka:  S_Inside)

            if (box.getLatNorth() > master.getLatNorth()) {
                //N is outside the master box

                if (box.getLonWest() >= master.getLonWest()) {
                    //W is inside or on the edge

                    //only the part north of master remains
                    returnBoxList.add(new BoundingBox(//North box
                            box.getLatNorth(),      box.getLonEast(),
                            master.getLatNorth(),   box.getLonWest()));
                } else {
                    //W is outside

                    //break into 2 boxes
                    returnBoxList.add(new BoundingBox(//North box
                            box.getLatNorth(),      box.getLonEast(),
                            master.getLatNorth(),   box.getLonWest()));

                    // This piece runs from master's north edge down to box's south edge, between
                    // box's west edge and master's west edge.
                    returnBoxList.add(new BoundingBox(//Bottom Left
                            master.getLatNorth(),   master.getLonWest(),
                            box.getLatSouth(),      box.getLonWest()));
                }
            } else {
                //we know S,E is inside and N is inside

                if(box.getLonWest() < master.getLonWest()){
                    //W is outside

                    //break into one box
                    returnBoxList.add(new BoundingBox(//Left box
                            box.getLatNorth(),      master.getLonWest(),
                            box.getLatSouth(),      box.getLonWest()));
                }else{
                    //box lies entirely inside master
                    throw new BoundsMismatchException();
                }
            }
            return returnBoxList;
        }

        // With box N=10 S=0 W=0 E=10 and the same master, S,E (0,10) is outside and S,W (0,0) is
        // inside. The result is the north strip (10,10,5,0) plus the lower-right piece (5,10,0,5).
        if (isPointInside(master, box.getLatSouth(), box.getLonWest())) {
            //coordinate S,W is inside the master box
            //we now know S,E is outside

            if (box.getLatNorth() > master.getLatNorth()) {
                //N is also outside the master box

                if (box.getLonEast() > master.getLonEast()) {
                    //break into 2

                    returnBoxList.add(new BoundingBox(//North box
                            box.getLatNorth(),      box.getLonEast(),
                            master.getLatNorth(),   box.getLonWest()));

                    returnBoxList.add(new BoundingBox(//Bottom Right
                            master.getLatNorth(),   box.getLonEast(),
                            box.getLatSouth(),      master.getLonEast()));

                } else {   //E in
                    //already categorized
                    throw new SplitCaseException("Case S_Inside should have been caught already");
                }

            } else {
                //N is inside

                if (box.getLonEast() <= master.getLonEast()) {
                    //already categorized
                    throw new SplitCaseException("Case Inside should have been caught already");
                } else {
                    returnBoxList.add(new BoundingBox(//Right box
                            box.getLatNorth(),      box.getLonEast(),
                            box.getLatSouth(),      master.getLonEast()));
                }

            }
            return returnBoxList;
        }

        // This is reached only when both southern corners lie outside master.
        if (isPointInside(master, box.getLatNorth(), box.getLonWest())) {
        //((S,E)(S,W) outside)
        //coordinate N,W is inside the master box

            //should always be true but just checking in case
            if (box.getLatSouth() < master.getLatSouth()) {

                // The bottom strip takes box's full width, so the right piece stops at master's
                // south edge to avoid overlapping it.
                if (box.getLonEast() > master.getLonEast()) {

                    //break into 2 boxes
                    returnBoxList.add(new BoundingBox(//Bottom box
                            master.getLatSouth(),   box.getLonEast(),
                            box.getLatSouth(),      box.getLonWest()));

                    returnBoxList.add(new BoundingBox(//Right box
                            box.getLatNorth(),      box.getLonEast(),
                            master.getLatSouth(),   master.getLonEast()));
                } else {

                    //only the part south of master remains
                    returnBoxList.add(new BoundingBox(//Bottom box
                            master.getLatSouth(),   box.getLonEast(),
                            box.getLatSouth(),      box.getLonWest()));
                }

            } else {
                //S,W is inside or on line
                //caught by one above
                throw new SplitCaseException("Case W_Inside or Inside should have been caught already");
            }
            return returnBoxList;
        }

        // This mirrors the N,W case: the bottom strip spans the full width and the left piece
        // stops at master's south edge.
        if (isPointInside(master, box.getLatNorth(), box.getLonEast())) {
            //((S,E),(S,W) outside)
            //coordinate N,E is inside the master box
            //S is below

            //should always be true but just checking in case
            if (box.getLatSouth() < master.getLatSouth()) {

                //W is outside

                if (box.getLonWest() < master.getLonWest()) {
                    //break into 2
                    returnBoxList.add(new BoundingBox(//Bottom box
                            master.getLatSouth(),   box.getLonEast(),
                            box.getLatSouth(),      box.getLonWest()));

                    returnBoxList.add(new BoundingBox(//Left box
                            box.getLatNorth(),      master.getLonWest(),
                            master.getLatSouth(),   box.getLonWest()));
                } else {
                    //not possible (caught by one above)
                    throw new SplitCaseException("Case N_Inside  should have been caught alreay");
                }

            } else {
                //S,W is inside or line
                //caught by one above
                throw new SplitCaseException("Case E_Inside or Inside should have been caught already    ");
            }

            return returnBoxList;
        }


        // From here on, no corner of box lies inside master. Each of the next four tests needs box
        // to extend past master on three sides, with the fourth edge strictly inside master.
        if(box.getLatNorth() > master.getLatNorth()
                && box.getLonWest() < master.getLonWest()
                && box.getLonEast() > master.getLonEast()
                && box.getLatSouth() > master.getLatSouth() && box.getLatSouth() < master.getLatNorth()) {
            //penetration from top, split into 3
            //((S,E)(S,W) outside)
            //((N,E)(N,W) outside)

            returnBoxList.add(new BoundingBox(//Top box
                    box.getLatNorth(),      box.getLonEast(),
                    master.getLatNorth(),   box.getLonWest()));

            // The left and right pieces run from master's north edge down to box's south edge. The
            // top strip keeps the full width.
            returnBoxList.add(new BoundingBox(//Left box
                    master.getLatNorth(),   master.getLonWest(),
                    box.getLatSouth(),      box.getLonWest()));

            returnBoxList.add(new BoundingBox(//Right box
                    master.getLatNorth(),   box.getLonEast(),
                    box.getLatSouth(),      master.getLonEast()));
            return returnBoxList;
        }


        if(box.getLatSouth() < master.getLatSouth()
                && box.getLonWest() < master.getLonWest()
                && box.getLonEast() > master.getLonEast()
                && box.getLatNorth() < master.getLatNorth()
                && box.getLatNorth() > master.getLatSouth()) {

            //penetration from bottom, split into 3
            //((S,E)(S,W) outside)
            //((N,E)(N,W) outside)

            returnBoxList.add(new BoundingBox(//Bottom box
                    master.getLatSouth(),   box.getLonEast(),
                    box.getLatSouth(),      box.getLonWest()));

            returnBoxList.add(new BoundingBox(//Left box
                    box.getLatNorth(),      master.getLonWest(),
                    master.getLatSouth(),   box.getLonWest()));

            returnBoxList.add(new BoundingBox(//Right box
                    box.getLatNorth(),      box.getLonEast(),
                    box.getLatSouth(),      master.getLonEast()));
            return returnBoxList;
        }


        // In the east and west cases the side piece is full height. The top and bottom pieces fill
        // only the remaining width.
        if(box.getLonEast() > master.getLonEast()
                && box.getLatSouth() < master.getLatSouth()
                && box.getLatNorth() > master.getLatNorth()
                && box.getLonWest() > master.getLonWest()
                && box.getLonWest() < master.getLonEast()) {
            //penetration from the east, split into 3
            //right, top, bottom

            returnBoxList.add(new BoundingBox(//Right box
                    box.getLatNorth(),      box.getLonEast(),
                    box.getLatSouth(),      master.getLonEast()));

            returnBoxList.add(new BoundingBox(//Top box
                    box.getLatNorth(),      master.getLonEast(),
                    master.getLatNorth(),   box.getLonWest()));

            returnBoxList.add(new BoundingBox(//Bottom box
                    master.getLatSouth(),   master.getLonEast(),
                    box.getLatSouth(),      box.getLonWest()));
            return returnBoxList;
        }


        if(box.getLonWest() < master.getLonWest()
                && box.getLatSouth() < master.getLatSouth()
                && box.getLatNorth() > master.getLatNorth()
                && box.getLonEast() > master.getLonWest()
                && box.getLonEast() < master.getLonEast()) {
            //penetration from the west, split into 3
            //left, top, bottom

            returnBoxList.add(new BoundingBox(//Left box
                    box.getLatNorth(),      master.getLonWest(),
                    box.getLatSouth(),      box.getLonWest()));

            returnBoxList.add(new BoundingBox(//Top box
                    box.getLatNorth(),      box.getLonEast(),
                    master.getLatNorth(),   master.getLonWest()));

            returnBoxList.add(new BoundingBox(//Bottom box
                    master.getLatSouth(),   box.getLonEast(),
                    box.getLatSouth(),      master.getLonWest()));
            return returnBoxList;
        }


        // Box crosses master from top to bottom within master's longitude range, so only the parts
        // above and below remain.
        if(
                        box.getLonEast() <= master.getLonEast()
                && box.getLonWest()  >= master.getLonWest()
                && box.getLatNorth() >  master.getLatNorth()
                && box.getLatSouth() <  master.getLatSouth()
            ){
            //E,W inside     N_Outside       S_Outside
            returnBoxList.add(new BoundingBox(//Top box
                    box.getLatNorth(),    box.getLonEast(),
                    master.getLatNorth(),   box.getLonWest()));

            returnBoxList.add(new BoundingBox(//Bottom box
                    master.getLatSouth(),   box.getLonEast(),
                    box.getLatSouth(),      box.getLonWest()));

            return returnBoxList;
        }

        // Box crosses master from side to side within its latitude range, so only the left and
        // right parts remain.
        if(
                box.getLatNorth() <= master.getLatNorth()
                && box.getLatSouth() >= master.getLatSouth()
                && box.getLonWest()  <  master.getLonWest()
                && box.getLonEast()  >  master.getLonEast()
        ){
            //N,S inside     W_Outside       E_Outside
            returnBoxList.add(new BoundingBox(//Left box
                    box.getLatNorth(),    master.getLonWest(),
                    box.getLatSouth(),      box.getLonWest()));

            returnBoxList.add(new BoundingBox(//right box
                    box.getLatNorth(),      box.getLonEast(),
                    box.getLatSouth(),      master.getLonEast()));
            return returnBoxList;
        }

            // This is reached when no overlap pattern matched. Box is returned unchanged as the
            // only element.
            if (AppLog.debugEnabled) { AppLog.logDebug(logTag, "Did not find any collisions"); }


        //no overlap found - the whole box remains
        returnBoxList.add(box);
        return returnBoxList;
    }

}
