// Stand-in for the Tapjoy SDK (not served on Maven Central); it has no network, so requests fail
// as they would offline.
package com.tapjoy;

public interface TJActionRequest {
}
