package com.adventnet.me.opmanager.service.tpiservice.model;

import java.util.ArrayList;

/**
 * The records of one kind an integration's server answered with.
 */
public class TPIModelList<T extends TPIModelInterface> extends ArrayList<T> {
}
