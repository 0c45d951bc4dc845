/*
 * Builds the SQL text that SearchAccessor runs against search_index, and offers a check for
 * separator characters. The group id picks the query shape. A negative id lists contacts outside
 * that group, Integer.MAX_VALUE lists contacts in no group, a positive id lists one group's
 * members, and zero lists all contacts. The non-negative shapes join the contacts table and drop
 * rows with sync_state 2; the negative shape reads only search_index and relationship.
 */
package com.selnoren.scanner.db.accessor;

import android.text.TextUtils;

import com.selnoren.scanner.cardcase.SearchFilter;
import com.selnoren.scanner.util.L;

public class SearchHelper {
	/**
	 * Sort keys a caller can request; getOrderClause maps each to a column, and BySurname falls to
	 * the name default.
	 */
	public enum SearchOrderType
	{
		ByName,
		ByCompany,
		ByTime,
		ByCallerLoc,
		@Deprecated
		BySurname,
	}

	private static char[] mSpecialChars = {'|','#',','};	
	
	/**
	 * Returns true as soon as any character is '|', '#' or ','; null or empty input returns false.
	 */
	public static boolean hasSpecialChars(String input)
	{
		boolean ret = false;
		if(!TextUtils.isEmpty(input)){
			char[] chars = input.toCharArray();
			for (char c : chars) {
				for (char specialChar : mSpecialChars) {
					if(c == specialChar){
						return true;
					}
				}
			}
		}
		return ret;
	}		

	/**
	 * Example: ByTime with false gives " ORDER BY time DESC". A null type or a null isAscending
	 * throws NullPointerException when switched on or unboxed.
	 */
	private static String getOrderClause(SearchOrderType searchOrderType,
			Boolean isAscending)
	{
		String field;
		switch (searchOrderType)
        {

        case ByCallerLoc:
            field = "province";
            break;

        case ByCompany:
            field = "company";
            break;

        case ByName:
            field = "name";
            break;
            
        case ByTime:
        	field = "time";
        	break;

        default:
            field = "name";
            break;
        }

        return new StringBuilder(" ORDER BY ").append(field).
        		append(isAscending ? " ASC" : " DESC").toString();        
	} 
	
	public static String buildSql(SearchFilter filter){
		long groupId = filter.getCurrGroupId();    
        SearchOrderType searchOrderType = filter.getSearchOrderType();    
		boolean isAscending = searchOrderType != 
		        SearchOrderType.ByTime; //时间特殊处理，降序
		
		String sql = null;
		// A negative id means "not in group |id|". For -3, a contact in groups 3 and 5 is dropped,
		// because its group-5 row fails NOT IN and its group-3 row fails the <> test. A contact
		// only in group 5 is kept with group_id 5. A contact in no group is kept with a null
		// group_id. GROUP BY collapses each contact to one row, and min picks its lowest group id.
		if(groupId < 0){
			groupId = Math.abs(groupId);
			sql = "select s.contact_id,min(r.group_id) as group_id," +
					"s.thumbnail,s.content,s.name,s.primary_phone, " +
					"s.province,s.email,s.name_phonetic,company_phonetic," +
					"s.company,s.title,s.time from search_index s " +
					"LEFT JOIN relationship r " +
					"ON s.contact_id = r.contact_id " +
					"where ((r.group_id <> "+ groupId +
					" AND s.contact_id NOT IN " +
					"(SELECT contact_id FROM relationship WHERE group_id = "+
					groupId +")) " +
					"OR r.group_id is null) " +
					"group by s.contact_id order by s.name_phonetic;";
		}
		else{		 
            StringBuilder sb = new StringBuilder(
            "SELECT * FROM search_index s INNER JOIN contacts c "
            + "ON s.contact_id = c._id");
            // With group id 0 both stay null, so only the sync_state filter applies and every
            // indexed contact is returned.
            String leftJoin = null, where = null;
            // contacts that belong to no group
            if (groupId == Integer.MAX_VALUE)
            {
                // Integer.MAX_VALUE marks the ungrouped case: the left join leaves r.group_id null
                // for contacts with no relationship row.
                leftJoin = " LEFT JOIN relationship r ON s.contact_id = r.contact_id";
                where = " WHERE r.group_id is null ";
            }
            else if(groupId > 0)
            {
                // For a positive id, the WHERE on r.group_id keeps only members of that group.
                leftJoin = " LEFT JOIN relationship r ON s.contact_id = r.contact_id";
                where = " WHERE r.group_id = " + groupId;
            }
            
            //过滤被删除的名片            
            if(TextUtils.isEmpty(where))
            {
                where = " WHERE c.sync_state <> 2 ";
            }
            else{
                where += " AND c.sync_state <> 2 ";
            }
                        
            // the order clause is computed but not applied to the query
            getOrderClause(searchOrderType, isAscending);
            String order = " ";
            // Without a join clause, the WHERE follows the ON condition directly.
            if (TextUtils.isEmpty(leftJoin))
            {
                sql = sb.append(where).append(order).append(";").toString();
            }
            else
            {
                // Example for group 7: "...ON s.contact_id = c._id LEFT JOIN relationship r ON
                // s.contact_id = r.contact_id WHERE r.group_id = 7 AND c.sync_state <> 2  ;".
                sql = sb.append(leftJoin).append(where).append(order).append(";")
                        .toString();
            }
            
            L.d("SearchHelper", sql);
        }
		return sql;
	}
	
	/**
	 * Takes the group id and order explicitly and builds the same query shapes as the SearchFilter
	 * overload, passing isAscending to getOrderClause as given.
	 */
	@Deprecated
	public static String buildSql(long groupId,
			String keyword, SearchOrderType searchOrderType,
            Boolean isAscending){
		String sql = null;
		// Same negative-id shape as above: contacts outside group |id|, ordered by name_phonetic.
		if(groupId < 0){
			groupId = Math.abs(groupId);
			sql = "select s.contact_id,min(r.group_id) as group_id,s.thumbnail,s.content,s.name,s.primary_phone, " +
					"s.province,s.email,s.name_phonetic,company_phonetic,s.company,s.title,s.time from search_index s " +
					"LEFT JOIN relationship r " +
					"ON s.contact_id = r.contact_id " +
					"where ((r.group_id <> "+ groupId +" AND s.contact_id NOT IN " +
					"(SELECT contact_id FROM relationship WHERE group_id = "+ groupId +")) " +
					"OR r.group_id is null) " +
					"group by s.contact_id order by s.name_phonetic;";
		}
		else{		 
            StringBuilder sb = new StringBuilder(
            "SELECT * FROM search_index s INNER JOIN contacts c "
            + "ON s.contact_id = c._id");
            String leftJoin = null, where = null;
            // contacts that belong to no group
            if (groupId == Integer.MAX_VALUE)
            {
                leftJoin = " LEFT JOIN relationship r ON s.contact_id = r.contact_id";
                where = " WHERE r.group_id is null ";
            }
            else if(groupId > 0)
            {
                leftJoin = " LEFT JOIN relationship r ON s.contact_id = r.contact_id";
                where = " WHERE r.group_id = " + groupId;
            }
            
            //过滤被删除的名片            
            if(TextUtils.isEmpty(where))
            {
                where = " WHERE c.sync_state <> 2 ";
            }
            else{
                where += " AND c.sync_state <> 2 ";
            }
                        
            // the order clause is computed but not applied to the query
            getOrderClause(searchOrderType, isAscending);
            String order = " ";
            if (TextUtils.isEmpty(leftJoin))
            {
                sql = sb.append(where).append(order).append(";").toString();
            }
            else
            {
                sql = sb.append(leftJoin).append(where).append(order).append(";")
                        .toString();
            }
            
            L.d("SearchHelper", sql);
        }
		return sql;
	}
}
