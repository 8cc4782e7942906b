/*
 * Keeps the state of a document browser in an androidx ViewModel, mostly in maps keyed by a
 * document type string such as "info" or "maps". Groups per type live in documentGroupsList, and
 * files per type and group live in the two-level documentFileList. Last-opened and current
 * selections are tracked per type in the same way. The convenience methods at the end resolve the
 * type through selectedType, so setSelectedType must run before them for their lookups to hit a
 * stored key. Search mode keeps a flat list of all files and a separate filtered list that callers
 * rebuild through the clear and add methods.
 */
package com.gardevo.eva.viewmodel;

import androidx.lifecycle.ViewModel;

import com.gardevo.eva.database.model.documents.DbDocumentFile;
import com.gardevo.eva.database.model.documents.DbDocumentGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * All fields are public and mutable, so callers can go around the accessors, which add only null
 * handling and lazy map creation. Group lookups in documentFileList use DbDocumentGroup as a
 * HashMap key, so they depend on that class's equals and hashCode.
 */
public class DocumentGroupViewModel extends ViewModel {

    // Maps document type to list of document groups
    public final HashMap<String, List<DbDocumentGroup>> documentGroupsList = new HashMap<>();
    
    // Maps document type to map of document group to list of document files
    public final HashMap<String, HashMap<DbDocumentGroup, List<DbDocumentFile>>> documentFileList = new HashMap<>();
    
    // Last opened items by document type
    public final HashMap<String, DbDocumentGroup> lastOpenedDocumentGroup = new HashMap<>();
    public final HashMap<String, DbDocumentFile> lastOpenedDocument = new HashMap<>();
    
    // Pagination flags
    public boolean hasMoreGroups = false;
    /**
     * Both pagination flags are single values, not per type, so switching the selected type does
     * not reset them.
     */
    public boolean hasMoreFiles = false;
    
    // Back button handling
    public boolean backButtonNotPressed = false;
    
    // Document type availability
    public boolean hasInfoDoc = false;
    public boolean hasMapDoc = false;
    
    // Initialization flag
    public boolean firstInit = true;
    
    // Search mode
    public boolean inSearchMode = false;
    /**
     * The search lists are final and are only changed in place, so a reference obtained from a
     * getter keeps pointing at the live list.
     */
    public final List<DbDocumentFile> allDocumentFiles = new ArrayList<>();
    public final List<DbDocumentFile> filteredDocumentFiles = new ArrayList<>();
    
    // Current item data
    public DbDocumentFile lastDownloadedObject;
    public DbDocumentFile lastOnlineMap;
    public String myLocal;
    
    // Current view state
    public String currentState = "GROUP_LIST";
    
    // Current selections by document type
    public final HashMap<String, DbDocumentGroup> currentGroup = new HashMap<>();
    public final HashMap<String, DbDocumentFile> currentFile = new HashMap<>();
    
    // Current selected type
    public String selectedType;

    /**
     * selectedType is null until set. The convenience methods then look up the null key, which
     * HashMap allows and which returns null unless something was stored under it.
     */
    public String getSelectedType() {
        return selectedType;
    }

    public void setSelectedType(String selectedType) {
        this.selectedType = selectedType;
    }
    
    /**
     * Get document groups for a specific type
     */
    public List<DbDocumentGroup> getDocumentGroupsForType(String type) {
        // Returns null for any type that initializeDocumentGroupsLists or a direct write to the
        // map has not put.
        return documentGroupsList.get(type);
    }
    
    /**
     * Get document files for a specific type and group
     */
    public List<DbDocumentFile> getDocumentFilesForGroup(String type, DbDocumentGroup group) {
        // Two-level lookup that gives null if the type has no inner map yet or the group has no
        // stored list.
        HashMap<DbDocumentGroup, List<DbDocumentFile>> typeMap = documentFileList.get(type);
        if (typeMap != null) {
            return typeMap.get(group);
        }
        return null;
    }
    
    /**
     * Set document files for a specific type and group
     */
    public void setDocumentFilesForGroup(String type, DbDocumentGroup group, List<DbDocumentFile> files) {
        // Creates the inner map for an unseen type on first write, so this works even before
        // initializeDocumentGroupsLists. An existing list for the same group is replaced, not
        // merged.
        HashMap<DbDocumentGroup, List<DbDocumentFile>> typeMap = documentFileList.get(type);
        if (typeMap == null) {
            typeMap = new HashMap<>();
            documentFileList.put(type, typeMap);
        }
        typeMap.put(group, files);
    }
    
    /**
     * Get last opened document group for a type
     */
    public DbDocumentGroup getLastOpenedDocumentGroup(String type) {
        return lastOpenedDocumentGroup.get(type);
    }
    
    /**
     * Set last opened document group for a type
     */
    public void setLastOpenedDocumentGroup(String type, DbDocumentGroup group) {
        lastOpenedDocumentGroup.put(type, group);
    }
    
    /**
     * Clear last opened document group for a type
     */
    public void clearLastOpenedDocumentGroup(String type) {
        // Stores null instead of removing the key, so containsKey stays true while get returns
        // null, just as for an unknown type. The other clear methods for per-type maps behave the
        // same way.
        lastOpenedDocumentGroup.put(type, null);
    }
    
    /**
     * Get last opened document for a type
     */
    public DbDocumentFile getLastOpenedDocument(String type) {
        return lastOpenedDocument.get(type);
    }
    
    /**
     * Set last opened document for a type
     */
    public void setLastOpenedDocument(String type, DbDocumentFile file) {
        lastOpenedDocument.put(type, file);
    }
    
    /**
     * Clear last opened document for a type
     */
    public void clearLastOpenedDocument(String type) {
        lastOpenedDocument.put(type, null);
    }
    
    public boolean isHasMoreGroups() {
        return hasMoreGroups;
    }

    public void setHasMoreGroups(boolean hasMoreGroups) {
        this.hasMoreGroups = hasMoreGroups;
    }

    public boolean isHasMoreFiles() {
        return hasMoreFiles;
    }

    public void setHasMoreFiles(boolean hasMoreFiles) {
        this.hasMoreFiles = hasMoreFiles;
    }

    public boolean isBackButtonNotPressed() {
        return backButtonNotPressed;
    }

    public void setBackButtonNotPressed(boolean backButtonNotPressed) {
        this.backButtonNotPressed = backButtonNotPressed;
    }

    public boolean isHasInfoDoc() {
        return hasInfoDoc;
    }

    public void setHasInfoDoc(boolean hasInfoDoc) {
        this.hasInfoDoc = hasInfoDoc;
    }

    public boolean isHasMapDoc() {
        return hasMapDoc;
    }

    public void setHasMapDoc(boolean hasMapDoc) {
        this.hasMapDoc = hasMapDoc;
    }

    public boolean isFirstInit() {
        return firstInit;
    }

    public void setFirstInit(boolean firstInit) {
        this.firstInit = firstInit;
    }

    public boolean isInSearchMode() {
        return inSearchMode;
    }

    public void setInSearchMode(boolean inSearchMode) {
        this.inSearchMode = inSearchMode;
    }

    public List<DbDocumentFile> getAllDocumentFiles() {
        return allDocumentFiles;
    }

    public void setAllDocumentFiles(List<DbDocumentFile> files) {
        // Clears before copying, so a null argument leaves the list empty and a second call
        // replaces rather than appends.
        allDocumentFiles.clear();
        if (files != null) {
            allDocumentFiles.addAll(files);
        }
    }

    public List<DbDocumentFile> getFilteredDocumentFiles() {
        return filteredDocumentFiles;
    }

    public void clearFilteredDocumentFiles() {
        filteredDocumentFiles.clear();
    }

    public void addToFilteredDocumentFiles(DbDocumentFile file) {
        filteredDocumentFiles.add(file);
    }

    public void addAllToFilteredDocumentFiles(List<DbDocumentFile> files) {
        // Unlike setAllDocumentFiles there is no null check here, and a null list makes addAll
        // throw NullPointerException.
        filteredDocumentFiles.addAll(files);
    }

    public DbDocumentFile getLastDownloadedObject() {
        return lastDownloadedObject;
    }

    public void setLastDownloadedObject(DbDocumentFile lastDownloadedObject) {
        this.lastDownloadedObject = lastDownloadedObject;
    }

    public DbDocumentFile getLastOnlineMap() {
        return lastOnlineMap;
    }

    public void setLastOnlineMap(DbDocumentFile lastOnlineMap) {
        this.lastOnlineMap = lastOnlineMap;
    }

    public String getMyLocal() {
        return myLocal;
    }

    public void setMyLocal(String myLocal) {
        this.myLocal = myLocal;
    }

    public String getCurrentState() {
        // Defaults to "GROUP_LIST". Any string can be stored and nothing validates it.
        return currentState;
    }

    public void setCurrentState(String currentState) {
        this.currentState = currentState;
    }

    public DbDocumentGroup getCurrentGroup(String type) {
        return currentGroup.get(type);
    }

    public void setCurrentGroup(String type, DbDocumentGroup group) {
        currentGroup.put(type, group);
    }

    public void clearCurrentGroup(String type) {
        currentGroup.put(type, null);
    }

    public DbDocumentFile getCurrentFile(String type) {
        return currentFile.get(type);
    }

    public void setCurrentFile(String type, DbDocumentFile file) {
        currentFile.put(type, file);
    }
    
    public void clearCurrentFile(String type) {
        currentFile.put(type, null);
    }
    
    /**
     * Initialize the document groups lists for all document types
     */
    public void initializeDocumentGroupsLists() {
        // Initialize document groups lists for all document types
        documentGroupsList.put("info", new ArrayList<>());
        // Only the "info" and "maps" types are set up. Calling this again swaps in fresh empty
        // containers and drops anything loaded for them before.
        documentGroupsList.put("maps", new ArrayList<>());
        
        // Initialize document file lists for all document types
        documentFileList.put("info", new HashMap<>());
        documentFileList.put("maps", new HashMap<>());
    }
    
    /**
     * Clear all search mode data
     */
    public void clearSearchData() {
        // Empties both search lists but leaves inSearchMode as it is, so callers switch the flag
        // separately.
        allDocumentFiles.clear();
        filteredDocumentFiles.clear();
    }
    
    @Override
    public void onCleared() {
        super.onCleared();
        // Only collections are emptied. Flags, selectedType, currentState and the single-object
        // fields keep their values.
        documentGroupsList.clear();
        documentFileList.clear();
        lastOpenedDocumentGroup.clear();
        lastOpenedDocument.clear();
        currentGroup.clear();
        currentFile.clear();
        allDocumentFiles.clear();
        filteredDocumentFiles.clear();
    }

    // Convenience methods for the selected type
    public DbDocumentGroup getLastOpenedDocumentGroup() {
        // With a null selectedType this yields null unless something was stored under a null key.
        return getLastOpenedDocumentGroup(getSelectedType());
    }

    public DbDocumentFile getLastOpenedDocument() {
        return getLastOpenedDocument(getSelectedType());
    }

    public List<DbDocumentGroup> getDocumentGroupList() {
        return getDocumentGroupsForType(getSelectedType());
    }

    public List<DbDocumentFile> getDocumentFileList(DbDocumentGroup group) {
        // Unlike getDocumentFilesForGroup this never returns null: a missing type or group gives a
        // new empty list, and adding to that list does not store it in documentFileList.
        List<DbDocumentFile> files = getDocumentFilesForGroup(getSelectedType(), group);
        return files != null ? files : new ArrayList<>();
    }
}
