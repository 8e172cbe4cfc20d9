package lanroza.maputils;

import lanroza.gpsutils.GeoDirection;
import lanroza.gpsutils.GeoPoint;

import ewe.fx.Point;

/**
 * The purpose of this interface is describe the functions that convert
 * points on the map image into geographical positions
 */
public interface GeoGraphable
{
	/**
	 * projects p on the map as a couple of pixel coordinates
	 * @param p the valid fix position to project
	 * @param h0 the angle that describes the direction of movement
	 * @param inPt input point to be modified
	 * @return
	 * OUT : returns the position on the map in pixel coordinates
	 */
	public Point getMapPointFromPosition(GeoPoint p, GeoDirection h0, Point inPt );


	/**
	 * gets coordinates on the map converted into a geographical position
	 * @param x1 pixel position in x direction
	 * @param y1 pixel position in y direction
	 * @param geoPt the position to be filled in and returned
	 * @return
	 * OUT : returns the position with the coordinates assigned
	 */
	public GeoPoint getPointFromMap(int x1, int y1, GeoPoint geoPt);

}
