// Stand-in for the host fault framework's InputEvent: an event handed to the EventAPI for processing.
package com.adventnet.nms.eventdb;

public class InputEvent extends Event
{
}
