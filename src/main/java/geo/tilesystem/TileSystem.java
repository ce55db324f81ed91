package geo.tilesystem;

import android.graphics.Point;

import org.osmdroid.util.GeoPoint;

/**
 * Mercator tile system: conversions between coordinates, pixels, tiles and QuadKeys.
 */
public final class TileSystem {

	// tile size in pixels
	protected static int tileSize = 256;

	public static void setTileSize(final int tileSize) {
		// Caps the zoom so that tileSize << zoom stays a positive int. For example, 256 gives 31 -
		// 8 - 1 = 22, the default, and 256 << 22 = 2^30.
		maxZoomLevel = 31 - (int) (Math.log(tileSize) / Math.log(2)) - 1;

		TileSystem.tileSize = tileSize;
	}

	public static int getTileSize() {
		return tileSize;
	}

	// Maximum zoom level, derived from the tile size
	private static int maxZoomLevel = 22;

	public static int getMaxZoomLevel() {
		return maxZoomLevel;
	}

	/**
	 * Clips a number to the specified minimum and maximum values.
	 *
	 * @param n
	 *            value The number to clip.
	 * @param minValue
	 *            Minimum allowable value.
	 * @param maxValue
	 *            Maximum allowable value.
	 * @return The clipped value.
	 */
	private static double clip(final double n, final double minValue,
			final double maxValue) {
		return Math.min(Math.max(n, minValue), maxValue);
	}

	/**
	 * Determines the map width and height (in pixels) at a specified level of
	 * detail.
	 * 
	 * @param levelOfDetail
	 *            Level of detail; values above the maximum zoom level are
	 *            clamped.
	 * @return The map width and height in pixels.
	 */
	public static int getMapSize(final int levelOfDetail) {
		// Levels at or above the maximum zoom use the maximum. This keeps the shift from
		// overflowing int.
		return tileSize << (levelOfDetail>=getMaxZoomLevel() ? getMaxZoomLevel() : levelOfDetail);
	}

	public static double getGroundResolution(double latitude, final int levelOfDetail) {
		// Clamps to the Mercator latitude limit, where the projected world becomes a square.
		latitude = TileSystem.clip(latitude, -85.05112878, 85.05112878);
		// Meters per pixel: the equatorial circumference (2π × 6378137 m) shrinks with
		// cos(latitude) and is spread over the map width.
		return Math.cos(latitude * Math.PI / 180) * 2 * Math.PI * 6378137
				/ TileSystem.getMapSize(levelOfDetail);
	}

	public static double getScreenScale(final double latitude, final int levelOfDetail,
			final int screenDpi) {
		// Meters per pixel times pixels per inch, divided by 0.0254 meters per inch, gives a
		// unitless scale denominator.
		return TileSystem.getGroundResolution(latitude, levelOfDetail) * screenDpi / 0.0254;
	}

	/**
	 * Converts a point from latitude/longitude WGS-84 coordinates (in degrees)
	 * into pixel XY coordinates at a specified level of detail.
	 *
	 * @param latitude
	 *            is a Latitude
	 * @param longitude
	 *            is a Longitude
	 * @param reuse
	 *            use this point instead to create a new one.
	 */
	public static Point toPixels(double latitude, double longitude,
			final int levelOfDetail, final Point reuse) {
		final Point out = reuse != null ? reuse : new Point();
		latitude = TileSystem.clip(latitude, -85.05112878, 85.05112878);
		longitude = TileSystem.clip(longitude, -180, 180);

		// Fraction of the map width, from 0 at -180° to 1 at +180°.
		final double x = (longitude + 180) / 360;
		final double sinLatitude = Math.sin(latitude * Math.PI / 180);
		// Mercator y as a fraction of the map height, from 0 at the north edge to 1 at the south
		// edge.
		final double y = 0.5 - Math.log((1 + sinLatitude) / (1 - sinLatitude))
				/ (4 * Math.PI);

		final long mapSize = TileSystem.getMapSize(levelOfDetail);
		// Adding 0.5 before the int cast rounds to the nearest pixel. The clip keeps the result
		// within 0..mapSize-1.
		out.x = (int) TileSystem.clip(x * mapSize + 0.5, 0, mapSize - 1);
		out.y = (int) TileSystem.clip(y * mapSize + 0.5, 0, mapSize - 1);
		return out;
	}

	/**
	 * Converts a pixel from pixel XY coordinates at a specified level of detail
	 * into latitude/longitude WGS-84 coordinates (in degrees).
	 *
	 * @param pixelX
	 *            coordinate of the point, in pixels.
	 * @param pixelY
	 *            coordinates of the point, in pixels.
	 * @param reuse
	 *            use this point instead to create a new one.
	 */
	public static GeoPoint toGeoPoint(final int pixelX, final int pixelY, final int levelOfDetail,
			final GeoPoint reuse) {
		final GeoPoint out = reuse != null ? reuse : new GeoPoint(0,0);
		final double mapSize = TileSystem.getMapSize(levelOfDetail);
		// Centers x on 0 (range -0.5..0.5) so that 360 * x is the longitude.
		final double x = (TileSystem.clip(pixelX, 0, mapSize - 1) / mapSize) - 0.5;
		final double y = 0.5 - (TileSystem.clip(pixelY, 0, mapSize - 1) / mapSize);
		// Inverse of the Mercator y formula used in toPixels.
		out.setLatitude( 90 - 360 * Math.atan(Math.exp(-y * 2 * Math.PI)) / Math.PI);
		out.setLongitude (360 * x);
		return out;
	}


	/**
	 * Converts a pixel from pixel XY coordinates into tile coordinates
	 */
	public static Point pixelToTile(final int pixelX, final int pixelY, Point reuse) {
		if (reuse == null) reuse = new Point();

		// Integer division, so every pixel inside a tile maps to that tile's index.
		reuse.x=pixelX / tileSize;
		reuse.y=pixelY / tileSize;

		return reuse;
	}

	public static Point tileToPixel(final int tileX, final int tileY, Point reuse) {
		if (reuse == null) reuse = new Point();

		reuse.x=tileX * tileSize;
		reuse.y=tileY * tileSize;

		return reuse;
	}

	/**
	 * Converts tile XY coordinates into a QuadKey at a specified level of
	 * detail.
	 *
	 * @return A string containing the QuadKey.
	 */
	public static String toQuadKey(final int tileX, final int tileY,
			final int levelOfDetail) {
		final StringBuilder quadKey = new StringBuilder();
		// One digit per level, most significant bit first. Each digit is the x bit plus twice the
		// y bit. For example, tile (3,5) at level 3 gives "213".
		for (int i = levelOfDetail; i > 0; i--) {
			char digit = '0';
			final int mask = 1 << (i - 1);
			if ((tileX & mask) != 0) {
				digit++;
			}
			if ((tileY & mask) != 0) {
				digit++;
				digit++;
			}
			quadKey.append(digit);
		}
		return quadKey.toString();
	}

	/**
	 * Converts a QuadKey into tile XY coordinates.
	 *
	 * @param quadKey
	 *            QuadKey of the tile.
	 * @param reuse
	 *            use this point instead to create a new one.
	 */
	public static Point fromQuadKey(final String quadKey,  Point reuse) {
		if (reuse == null) reuse = new Point();
			int tileX = 0;
			int tileY = 0;
			// The key length is the level. An empty key yields tile (0,0).
			final int levelOfDetail = quadKey.length();
			for (int i = levelOfDetail; i > 0; i--) {
				final int mask = 1 << (i - 1);
				switch (quadKey.charAt(levelOfDetail - i)) {
				case '0':
					break;
				case '1':
					tileX |= mask;
					break;
				case '2':
					tileY |= mask;
					break;
				case '3':
					tileX |= mask;
					tileY |= mask;
					break;
				default:
					// Any character outside 0–3 aborts the conversion.
					throw new IllegalArgumentException(
							"Invalid QuadKey digit sequence.");
				}
			}
			reuse.set(tileX,tileY);
			return reuse;
	}

}
