/*
 * Entry point that passes the command-line arguments unchanged to MainApp.main.
 */
package com.bradatia.client.pressupdate;

public class Launcher {

    public static void main(String[] args) {

        MainApp.main(args);

    }
}
