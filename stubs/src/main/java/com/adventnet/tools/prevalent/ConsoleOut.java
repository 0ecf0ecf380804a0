// Stand-in for the host tools' ConsoleOut: messages of command-line tools, written to standard output.
package com.adventnet.tools.prevalent;

public class ConsoleOut
{
    public static void print(String message)
    {
        System.out.print(message);
        System.out.flush();
    }

    public static void println(String message)
    {
        System.out.println(message);
    }
}
