/*
 * Process-wide singleton that holds two lists of persons, pending and accepted, and is created
 * eagerly when the class loads. The getters return the live lists, so changes made by callers
 * alter the shared state. The add methods accept duplicates and nulls, and no access is
 * synchronized.
 */
package com.teltario.robot.avatar.authoritymanage.model;

import java.util.ArrayList;

public class PersonRegistry {

    private static PersonRegistry instance = new PersonRegistry();
    private ArrayList<PersonInfo> pendingPersons = new ArrayList<>();
    private ArrayList<PersonInfo> acceptedPersons = new ArrayList<>();

    public static PersonRegistry getInstance(){
        return instance;
    }

    public ArrayList<PersonInfo> getPendingPersons(){
        return pendingPersons;
    }

    public ArrayList<PersonInfo> getAcceptedPersons(){
        return acceptedPersons;
    }

    public void addPendingPerson(PersonInfo person){
        pendingPersons.add(person);
    }

    public void clearPendingPersons(){
        pendingPersons.clear();
    }

    public void addAcceptedPerson(PersonInfo person){
        acceptedPersons.add(person);
    }

    public void clearAcceptedPersons(){
        acceptedPersons.clear();
    }


}
