// Stand-in for the maker's interface Previewable: an executor that offers a short preview of its result.
package net.tornetro.executors.api;

import net.tornetro.executors.api.data.Data;

public interface Previewable {
    Data createPreview();
}
