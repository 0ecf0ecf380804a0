// Stand-in for the host security library's output encoder (com.adventnet.iam.xss.IAMEncoder): a value
// made safe to stand inside an HTML attribute.
package com.adventnet.iam.xss;

public class IAMEncoder
{
    public static String encodeHTMLAttribute(String value)
    {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
