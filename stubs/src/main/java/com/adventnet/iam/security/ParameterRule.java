// Stand-in for the host security framework's ParameterRule: the declared rule of one request parameter
// (name, allowed pattern, type, occurrences, lengths, array size).
package com.adventnet.iam.security;

public class ParameterRule
{
    private final String paramName;
    private final String allowedValueRegex;
    private final String dataType;
    private int minOccurrences;
    private int maxOccurrences = 1;
    private int minLength;
    private int maxLength = -1;
    private String arraySize = "";

    public ParameterRule(String paramName, String allowedValueRegex, String dataType)
    {
        this.paramName = paramName;
        this.allowedValueRegex = allowedValueRegex;
        this.dataType = dataType;
    }

    public String getParamName() { return paramName; }
    public String getAllowedValueRegex() { return allowedValueRegex; }
    public String getDataType() { return dataType; }
    public int getMinOccurrences() { return minOccurrences; }
    public void setMinOccurrences(int minOccurrences) { this.minOccurrences = minOccurrences; }
    public int getMaxOccurrences() { return maxOccurrences; }
    public void setMaxOccurrences(int maxOccurrences) { this.maxOccurrences = maxOccurrences; }
    public int getMinLength() { return minLength; }
    public void setMinLength(int minLength) { this.minLength = minLength; }
    public int getMaxLength() { return maxLength; }
    public void setMaxLength(int maxLength) { this.maxLength = maxLength; }
    public String getArraySize() { return arraySize; }
    public void setArraySize(String arraySize) { this.arraySize = arraySize; }
}
