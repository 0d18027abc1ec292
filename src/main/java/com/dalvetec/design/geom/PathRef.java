/*
 * Pairs a string key with an APath and orders instances by comparing their keys.
 */
package com.dalvetec.design.geom;

public class PathRef implements Comparable<PathRef>
{

    public String key;
    public APath path;
    
    public PathRef(String key, APath path1)
    {
        this.key=key;
        this.path=path1;
    }

    @Override
    public int compareTo(PathRef another) {
        return key.compareTo(another.key);
    }
}
