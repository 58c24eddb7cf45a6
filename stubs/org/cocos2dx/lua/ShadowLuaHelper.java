// Stand-in for the Lua side of the game (the Cocos2d-x C++ library that implements the native
// LuaHelper.dispatchEvent): a Robolectric shadow, registered in robolectric.properties, that records
// each event in order and prints it.
package org.cocos2dx.lua;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import vip.luckfun.fortune.LuaHelper;

@Implements(LuaHelper.class)
public class ShadowLuaHelper {
    /** Each event as {name, params}, oldest first. */
    public static final List<String[]> EVENTS = Collections.synchronizedList(new ArrayList<>());

    @Implementation
    protected static void dispatchEvent(String key, String param) {
        EVENTS.add(new String[]{key, param});
        System.out.println("[lua] " + key + " " + param);
    }

    /** The params of every recorded event with this name, oldest first. */
    public static List<String> params(String key) {
        List<String> found = new ArrayList<>();
        synchronized (EVENTS) {
            for (String[] event : EVENTS) {
                if (event[0].equals(key)) {
                    found.add(event[1]);
                }
            }
        }
        return found;
    }
}
