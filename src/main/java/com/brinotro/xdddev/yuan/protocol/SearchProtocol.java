/*
 * Runs two kinds of note search request, chosen by the constructor. The chosen type drives getURL,
 * getParams and handleJson. A keyword-hint request parses data into a list of Keyword for
 * getResult. A note search parses one page of notes, fetches the users and medals they reference,
 * stores each note and inserts the stored ids into the search store. getCount reports the total
 * given by the server, not the number of notes on the page.
 */
package com.brinotro.xdddev.yuan.protocol;

import com.brinotro.xdddev.yuan.XddApp;
import com.brinotro.xdddev.yuan.dao.StoreMgr;
import com.brinotro.xdddev.yuan.entity.Keyword;
import com.brinotro.xdddev.yuan.entity.Note;
import com.brinotro.xdddev.yuan.exception.XddException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchProtocol extends JSONProtocol {

    private static final String URL_SEARCH_HINT = "s/search/note/hint";
    private static final String URL_SEARCH_NOTE = "s/search/note";
    public static final int TYPE_GET_KEYWORD = 1;
    public static final int TYPE_SEARCH_NOTE = 2;
    /**
     * Not applied inside this class; callers pass a page size to the constructor.
     */
    public static final int SEARCH_NOTE_DEFAULT_PAGE_SIZE = 20;

    /**
     * Filled only when a hint reply has a data array; null otherwise.
     */
    private List<Keyword> results;
    private String keyword;
    private int type;
    
    private int page;
    private int count;
    
    /**
     * Total match count from a note search; 0 when the reply leaves it out.
     */
    private int total;

    private SearchProtocol(String key) {
        keyword = key;
        this.method = Method.POST;
        this.type = TYPE_GET_KEYWORD;
    }

    public static SearchProtocol getSearchProtocol(String key) {
        SearchProtocol sp = new SearchProtocol(key);
        return sp;
    }
    
    /**
     * search notes by keyword, if success, result ids are cached in the search store
     * @param keyword
     * @param page
     * @param pageSize
     */
    public SearchProtocol(String keyword, int page, int pageSize) {
        this.keyword = keyword;
        this.page = page;
        this.count = pageSize;
        this.type = TYPE_SEARCH_NOTE;
    }
    
    @Override
    protected void handleJson(JSONObject json) throws Exception {
        if (this.type == TYPE_GET_KEYWORD) {
            // A missing array leaves results null, while an empty array gives an empty list.
            JSONArray jarray = json.optJSONArray("data");
            if (jarray != null) {
                results = new ArrayList<Keyword>();
                
                for (int i = 0; i < jarray.length(); i++) {
                    JSONObject jobject = jarray.getJSONObject(i);
                    Keyword keyword = parseKeyword(jobject);
                    results.add(keyword);
                }
                
            }
        } else if (this.type == TYPE_SEARCH_NOTE) {
        	JSONObject jobject = json.optJSONObject("data");
        	if (jobject != null) {
        	    this.total = jobject.optInt("total", 0);
        	    JSONArray data = jobject.optJSONArray("notes");
        	    if (data != null && data.length() > 0) {
        	        // The sets collect user and medal ids while the notes are parsed, so each id
        	        // is fetched only once. Notes that parseNote returns as null are skipped.
        	        Set<String> users = new HashSet<String>();
        	        Set<String> medalIds = new HashSet<String>();
        	        List<String> msgIds = new ArrayList<String>();
        	        
        	        List<Note> notes = new ArrayList<Note>();
        	        for (int i = 0; i < data.length(); i++) {
        	            Note note = parseNote(data.optJSONObject(i), users, medalIds);
        	            if (note != null) {
        	                notes.add(note);
        	            }
        	        }
        	        
                    // Users and medals are fetched before any note is stored. Code 20000 from
                    // either fetch is rethrown as 10000.
                    try {
                        if (users.size() > 0) {
                            UserProtocol.fetchUsers(users, false);
                        }
                        
                        if (medalIds.size() > 0) {
                            MedalProtocol.FetchMedals(medalIds, false);
                        }
                    } catch (XddException e) {
                        if (e.getCode() == 20000) {
                            throw new XddException(10000);
                        } else {
                            throw e;
                        }
                    }
                    
                    if (!notes.isEmpty()) {
                        
                        // updateNote returns a key map; its combinId value is the id recorded for
                        // the search, kept in the order the notes were parsed.
                        for (Note no : notes) {
                            Map<String, String> keys = updateNote(no, true);
                            msgIds.add(keys.get("combinId"));
                        }

                        StoreMgr sm = StoreMgr.openSearchStore();
                        // A false result from the insert is raised as XddException 20002.
                        boolean res = sm.insert(msgIds);
                        if (!res) {
                            throw new XddException(20002, "Database access error");
                        }
                    }
        	    }
        	}
        }
    }

    @Override
    protected String getURL() {
        if (this.type == TYPE_GET_KEYWORD) {
            return XddApp.SYSTEM_HOST + URL_SEARCH_HINT;
        }
        
        if (this.type == TYPE_SEARCH_NOTE) {
            return XddApp.SYSTEM_HOST + URL_SEARCH_NOTE;
        }
        
        return null;
    }

    @Override
    protected void getParams(Map<String, Object> params) {
        if (this.type == TYPE_GET_KEYWORD) {
            // A null or empty keyword sends the hint request with no keyword parameter.
            if (keyword != null && keyword.length() > 0) {
                params.put("keyword", keyword);
            }
        } else if (this.type == TYPE_SEARCH_NOTE) {
            // Page, pageSize and keyword are sent as given, with no range or null checks.
            params.put("page", page);
            params.put("pageSize", count);
            params.put("keyword", keyword);
        }
    }

    public List<Keyword> getResult() {
        return results;
    }
    
    /**
     * Returns total, the count reported by the server, not the size of any list held here.
     */
    public int getCount() {
    	return total;
    }
}
