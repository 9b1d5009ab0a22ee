package lib.comm;

/**
 * What a link's owner is told through; the link only holds it.
 */
public interface VBICommInterface {
}
