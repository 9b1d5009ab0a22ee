package lib.database;

/**
 * How a connection is had: opened on its own, or borrowed from a Hikari pool.
 */
public enum PoolType {
    NONE,
    HIKARI
}
