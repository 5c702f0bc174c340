/*
 * Holds a four-part version number plus a display suffix and compares it, field by field with
 * major first, against another four-part version given as ints.
 */
package com.lorrilio.shared;

public class DBVersion
{
    public int major;
    public int minor;
    public int build;
    public int patch;
    public String patchText;
    
    public DBVersion(int major, int minor, int build, int patch, String patchText)
    {
        this.major=major;
        this.minor=minor;
        this.build=build;
        this.patch=patch;
        this.patchText=patchText;
    }

    public boolean isBelow(int major, int minor, int build, int patch)
    {
        boolean isBelow=isBelowImpl(major, minor, build, patch);
        if(isBelow)System.out.println("--- Upgrade to v"+major+"."+minor+"."+build+"."+patch+" ---");
        return isBelow;
    }
    
    /**
     * Strictly greater: the first differing part decides, and equal versions return false, just as
     * isBelow does.
     */
    public boolean isAbove(int major, int minor, int build, int patch)
    {
        if(this.major>major)return true;
        else if(this.major<major)return false;
        else
        {
            if(this.minor>minor)return true;
            else if(this.minor<minor)return false;
            else
            {
                if(this.build>build)return true;
                else if(this.build<build)return false;
                else
                {
                    return (this.patch>patch);
                }
            }
        }
    }
    
    public boolean isEqual(int major, int minor, int build, int patch)
    {
        return (this.major==major && this.minor==minor && this.build==build && this.patch==patch);
    }
    
    public String getDBVersion()
    {
        return major+"."+minor+"."+build+"."+patch;
    }
    
    /**
     * patchText is appended right after build with no separator, and patch is left out; major 1,
     * minor 2, build 0 with patchText "b" gives 1.2.0b.
     */
    public String getVersionString()
    {
        return major+"."+minor+"."+build+patchText;
    }
    
    private boolean isBelowImpl(int major, int minor, int build, int patch)
    {
        if(major>this.major)return true;
        else if(major<this.major)return false;
        else
        {
            if(minor>this.minor)return true;
            else if(minor<this.minor)return false;
            else
            {
                if(build>this.build)return true;
                else if(build<this.build)return false;
                else
                {
                    return (patch>this.patch);
                }
            }
        }
    }
}
