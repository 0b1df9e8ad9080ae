// Stands in for the rejection policy of the resource/cache library shipped beside the IM SDK (no
// registry serves it): the JDK's discard-oldest policy.
package com.renrelor.core.common;

import java.util.concurrent.ThreadPoolExecutor;

public class DiscardOldestPolicy extends ThreadPoolExecutor.DiscardOldestPolicy {
}
