package aist.tellevia.client.darumaearth;

import java.util.Iterator;

/**
 * A curve made of points, such as a line string or a linear ring.
 */
public abstract class GmlCurve extends GmlGeometry {

    public abstract GmlPoint getPointAt( int index );

    public abstract Iterator< GmlPoint > iterator( );
}
