package ralmedor.app;

/**
 * A plain object: the fields that hold one are never read.
 */
class Helper {
}
