package tellevia.geometry;

/**
 * The Java class of geometry columns. Their values travel as WKT text and are converted by the
 * database with GeomFromText.
 */
public abstract class DrmGeometry {
}
