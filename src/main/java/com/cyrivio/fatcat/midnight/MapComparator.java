package com.cyrivio.fatcat.midnight;

import java.util.Comparator;
import java.util.Map;

/**
 * Orders players by the whole number held under the given entry, highest first.
 */
public class MapComparator implements Comparator<Map<String, String>>
{
    private final String key;

    public MapComparator(String key) {
        this.key = key;
    }

    @Override
    public int compare(Map<String, String> first, Map<String, String> second) {
        return Integer.compare(Integer.parseInt(second.get(key)), Integer.parseInt(first.get(key)));
    }
}
