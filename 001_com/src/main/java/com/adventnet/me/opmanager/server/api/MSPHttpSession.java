/*
 * Implements HttpSession with attribute storage only; every other method does nothing or returns a
 * fixed false, 0 or null.
 */
package com.adventnet.me.opmanager.server.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

public class MSPHttpSession implements HttpSession{

    /**
     * Stays null until the first setAttribute, so reads return null and removals do nothing before
     * then.
     */
    private Map<String, Object> attributesMap = null;

    public MSPHttpSession() {
    
    }

    @Override
    public boolean isNew() {
        return false;
    }

    /**
     * Does nothing, so any stored attributes stay readable after this call.
     */
    public void invalidate(){
    
    }

    public void removeValue(String name){
    
    }

    public void putValue(String name, Object value){
    
    }

    public String[] getValueNames(){
        return null;
    }

    public Object getValue(String name){
        return null;
    }

    public HttpSessionContext getSessionContext(){
        return null;
    }

    public int getMaxInactiveInterval(){
        return 0;
    }

    @Override
    public void setMaxInactiveInterval(int interval) {
        
    }

    public long getLastAccessedTime(){
        return 0;
    }

    public String getId(){
        return null;
    }

    public long getCreationTime(){
        return 0;
    }

    @Override
    public ServletContext getServletContext() {
        return null;
    }

    @Override
    public Object getAttribute(String name) {
        if(attributesMap != null){
            return attributesMap.get(name);
        }
        return null;
    }

    @Override
    public Enumeration<String> getAttributeNames() {
        if(attributesMap != null){
            Set attributeNames = attributesMap.keySet();
            ArrayList list = new ArrayList();
            list.addAll(attributeNames);
            return Collections.enumeration(list);
        }
        return null;
    }

    @Override
    public void removeAttribute(String name) {
        if(attributesMap != null){
            attributesMap.remove(name);
        }
    }

    @Override
    public void setAttribute(String name, Object value) {
        if(attributesMap == null){
            attributesMap = new HashMap<String, Object>();
        }
        attributesMap.put(name, value);
    }
}
