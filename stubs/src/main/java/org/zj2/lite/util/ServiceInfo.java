// Stand-in for the maker's library class org.zj2.lite.util.ServiceInfo, which no registry serves.
package org.zj2.lite.util;

public class ServiceInfo {
    public static int availableProcessors() {
        return Runtime.getRuntime().availableProcessors();
    }
}
