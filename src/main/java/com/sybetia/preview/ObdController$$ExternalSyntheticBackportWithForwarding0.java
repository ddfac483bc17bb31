/*
 * Declares an empty final class in this package, with no fields or methods.
 */
package com.sybetia.preview;

public final class ObdController$$ExternalSyntheticBackportWithForwarding0 {
}
