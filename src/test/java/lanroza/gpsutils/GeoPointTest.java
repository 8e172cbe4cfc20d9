/*
 * Checks GeoPoint geometry on points built from latitude and longitude. The helper at() sets both
 * and then calls computeCartesian, which distance, headingTo and moveBy need before they can be
 * used. The cases cover distance and heading between nearby points, a move along north and east
 * vectors, and UTM coordinates of a known place.
 */
package lanroza.gpsutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import lanroza.maputils.MapReferencePoint;

public class GeoPointTest {
    private static GeoPoint at(double lat, double lon) {
        GeoPoint p = new GeoPoint();
        p.lat = lat;
        p.lon = lon;
        p.computeCartesian();
        return p;
    }

    @Test
    public void distanceAndHeadingOnKnownPoints() {
        GeoPoint p = at(45, 6);
        // one thousandth of a degree of latitude at 45 degrees is 111.132 m
        assertEquals(111.132, p.distance(at(45.001, 6)), 0.001);
        // Headings are degrees clockwise from north: east is 90, south 180, west 270.
        assertEquals(90, p.headingTo(at(45, 6.001)), 1e-3);
        assertEquals(180, p.headingTo(at(44.999, 6)), 1e-6);
        assertEquals(270, p.headingTo(at(45, 5.999)), 1e-3);
    }

    @Test
    public void moveByKeepsDestAndDerivesPosition() {
        GeoPoint p = at(45, 6);
        GeoDirection north = new GeoDirection();
        GeoDirection east = new GeoDirection();
        GeoDirection.vectorsNorthEast(p, north, east);
        MapReferencePoint dest = new MapReferencePoint();
        // moveBy writes into the dest it is given and returns that same object; 111.132 m north of
        // 45 N is 0.001 degree, and the longitude is left unchanged.
        assertSame(dest, p.moveBy(true, north, 111.132, east, 0, dest));
        assertEquals(45.001, dest.lat, 1e-6);
        assertEquals(6, dest.lon, 1e-9);
        p.moveBy(false, north, 10, east, 10, dest);
        // With false as the first argument, the latitude of dest is set to GeoPoint.dummyAng and
        // not computed.
        assertEquals(GeoPoint.dummyAng, dest.lat, 0);
    }

    @Test
    public void utmOfAKnownPoint() {
        GeoPoint p = at(48.858370, 2.294481);
        // Fills the zone number, zone letter, easting and northing checked below.
        p.computeLatLonToUTMRef();
        assertEquals(31, p.uTMLonZone);
        assertEquals('U', p.uTMLatZone);
        assertEquals(448250.577, p.uTMEasting, 0.01);
        assertEquals(5411951.588, p.uTMNorthing, 0.01);
    }
}
