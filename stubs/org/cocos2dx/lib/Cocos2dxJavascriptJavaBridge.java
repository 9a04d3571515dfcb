/*
 * Stand-in for the Cocos2d-x engine's Java-to-JS bridge: the game's scripts are not run here,
 * so the JS code the app hands to the engine is printed as "js: <code>".
 */
package org.cocos2dx.lib;

public class Cocos2dxJavascriptJavaBridge {

    public static void evalString(String value) {
        System.out.println("js: " + value);
    }
}
