/*
 * Holds a class and its script name; methods and properties sit in maps by name, so a later entry
 * under one name replaces the earlier.
 */
package com.bellemex.wisper.classrepresentation;

import java.util.HashMap;

/**
 * Stand-in for the RPC library's class description: a Java class under the name the script uses,
 * with its static methods, instance methods and properties by name.
 */
public class RPCClass {

    private final Class classRef;
    private final String mapName;
    private final HashMap<String, RPCClassMethod> staticMethods = new HashMap<String, RPCClassMethod>();
    private final HashMap<String, RPCClassMethod> instanceMethods = new HashMap<String, RPCClassMethod>();
    private final HashMap<String, RPCClassProperty> properties = new HashMap<String, RPCClassProperty>();

    public RPCClass(Class classRef, String mapName) {
        this.classRef = classRef;
        this.mapName = mapName;
    }

    public void addStaticMethod(RPCClassMethod method) {
        staticMethods.put(method.getMapName(), method);
    }

    public void addInstanceMethod(RPCClassMethod method) {
        instanceMethods.put(method.getMapName(), method);
    }

    public void addProperty(RPCClassProperty property) {
        properties.put(property.getMapName(), property);
    }

    public String getMapName() {
        return mapName;
    }

    public Class getClassRef() {
        return classRef;
    }

    public RPCClassMethod getStaticMethod(String name) {
        return staticMethods.get(name);
    }

    public RPCClassMethod getInstanceMethod(String name) {
        return instanceMethods.get(name);
    }

    public RPCClassProperty getProperty(String name) {
        return properties.get(name);
    }
}
