/*
 * Holds one board name together with its array of alternative names, exposed through plain
 * getters.
 */
package com.velvelor.breezeptt.boards;

public class BoardAliases {

    String name;
    String[] aliases;

    public BoardAliases(String name, String[] aliases) {
        this.name = name;
        this.aliases = aliases;
    }
    public String[] getAliases() { return aliases; }
    public String getName() { return name;}
}
