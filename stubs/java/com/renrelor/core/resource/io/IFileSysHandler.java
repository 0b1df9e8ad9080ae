// Stands in for the file-store type of the resource/cache library shipped beside the IM SDK (no registry serves it);
// nothing in the app reads the resource pipeline, so it holds nothing.
package com.renrelor.core.resource.io;

public interface IFileSysHandler {
}
