package com.calvodex.opmanager.server.datacenter;

import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.nms.store.DBInterface;
import com.adventnet.nms.store.relational.RelationalAPI;
import com.adventnet.nms.store.relational.RelationalManagedObject;
import com.adventnet.nms.store.relational.RelationalUtil;
import com.adventnet.nms.util.NmsLogMgr;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;
import java.util.Vector;

public class RelationalDataCenterObject extends RelationalManagedObject
{
    /**
     * Shared by every instance, so the four statements are registered only once per class, on the
     * first init call.
     */
    static boolean initialized=false;
    static int psIDForGet = 0;
    static int psIDForAdd = 0;
    static int psIDForDelete = 0;
    static int psIDForUpdate = 0;

    public void init( RelationalAPI relapi ){
        super.init(relapi);
        // super.init still runs for every instance, so each one gets its relapi before this early
        // return.
        if(initialized){
        return;
        }

    String prepareSqlStringForGet = "select * from DataCenterObject where ( " + RelationalUtil.getAlias("NAME") + " = ? )" ;
    psIDForGet = relapi.getPreparedStatementID(prepareSqlStringForGet);
    // Five positional values with no column list: moID, name, powerCapacity, temperatureCapacity,
    // unManageEqPower, in that order.
    String prepareSqlStringForAdd = "insert into DataCenterObject values (  ?, ?, ?, ?, ?  )" ;
    psIDForAdd = relapi.getPreparedStatementID(prepareSqlStringForAdd);
    // Parameters 1 to 4 are the new column values and parameter 5 is the name used to find the
    // row.
    String prepareSqlStringForUpdate = "update DataCenterObject set " + RelationalUtil.getAlias("NAME") + " = ?," + RelationalUtil.getAlias("POWERCAPACITY") + " = ?," + RelationalUtil.getAlias("TEMPERATURECAPACITY") + " = ?," + RelationalUtil.getAlias("UNMANAGEEQPOWER") + " = ?  where ( " + RelationalUtil.getAlias("NAME") + " = ? )" ;
    psIDForUpdate = relapi.getPreparedStatementID(prepareSqlStringForUpdate);
    String prepareSqlStringForDelete = "delete from DataCenterObject where ( " + RelationalUtil.getAlias("NAME") + " = ? )" ;
    psIDForDelete = relapi.getPreparedStatementID(prepareSqlStringForDelete);

    // Set last, so a failure while registering statements leaves the flag false and the next init
    // tries again.
    initialized=true;
    }

    public boolean fillProperties(DBInterface dbObj, Properties p){
    DataCenterObject obj = (DataCenterObject)dbObj;

    // A null property set or a missing "name" returns false and leaves the object unchanged.
    if(p == null) return false;

    if(p.getProperty("name")!=null){
        obj.setName(p.getProperty("name"));
        // The whole property set is stored only after the name is set, so the object keeps every
        // key, not just "name".
        obj.setProperties(p);
    }
    else{
        return false;
    }
    return true;
    }



    public Vector getStatementsForGet(String[] args)
    {
    // The superclass statements come first in the vector and this class's statement is appended
    // after them.
    Vector v = super.getStatementsForGet(args);
    PreparedStatementWrapper ps = null;
    PreparedStatement preparedStatementForGet = null;

    ps = relapi.fetchPreparedStatement(psIDForGet);
    preparedStatementForGet = ps.getPreparedStatement();
    // If no statement is available, the vector is returned without this table's query.
    if(preparedStatementForGet != null){
    	try
        {
    	// args[0] must be the object's name. An empty args array throws
    	// ArrayIndexOutOfBoundsException here.
    	preparedStatementForGet.setString(1,args[0]); //name
    	v.addElement(ps);
        }
    	catch(SQLException sqle)
        {
            // On failure the wrapper is not added, so the caller gets only the superclass
            // statements.
            NmsLogMgr.TOPOERR.fail("Exception setting prepared statement for DataCenterObject " + args[0] +":" ,sqle);
        }
    }
    return v;
    }



    /**
    * This method is used to get the custom statements if any. Sub-classes can
    * override this method to provide custom statements needed for this DBInterface.
    *
    */
    public Vector getCustomStatements(DBInterface dbObj, String[] args){

    return super.getCustomStatements(dbObj,args);
    }

    /**
    * This allows the implementing classes to look if the ResultSet has custom
    * information and fill them. The resultset would be a result of the custom
    * statements filled by the implementing classes in the getCustomStatements
    * method.
    */
    public void fillCustomProperties(DBInterface dbObj, ResultSet rs,String toplogyModelName){
    super.fillCustomProperties(dbObj,rs,toplogyModelName);
    }

    public void fillCustomProperties(DBInterface dbObj, ResultSet rs,PreparedStatement prstmt){
    super.fillCustomProperties(dbObj,rs,prstmt);
    }

    public void fillCustomProperties(DBInterface dbObj, ResultSet rs,int preparedStatementID){
    super.fillCustomProperties(dbObj,rs,preparedStatementID);
    }

    /**
    * This method is similar to getCustomStatements. But this is for Inserting data. This
    * method will be called before the managed object is inserted into the Store. Sub-
    * classes can override this method to provide prepared statements so as to insert
    * into their specific columns or to additional tables.
    *
    */
    public Vector getStatementsForAdd(DBInterface dbObj){
    DataCenterObject obj = (DataCenterObject)dbObj;

    // Superclass rows are returned ahead of this row.
    Vector v = super.getStatementsForAdd(dbObj);
    PreparedStatementWrapper ps = null;
    PreparedStatement preparedStatementForAdd = null;
    ps = relapi.fetchPreparedStatement(psIDForAdd);
    preparedStatementForAdd = ps.getPreparedStatement();
    if(preparedStatementForAdd != null){
    Properties p = obj.getProperties();
    try{
    // Parameter order must match the column order of the DataCenterObject table, because the
    // insert names no columns. A missing or non-numeric property makes Long.parseLong throw
    // NumberFormatException, which the SQLException handler below does not catch.
    preparedStatementForAdd.setLong(1,Long.parseLong(p.getProperty( "moID"))); //No I18N //moID
    preparedStatementForAdd.setString(2,db2str(p.getProperty( "name"))); //No I18N //name
    preparedStatementForAdd.setLong(3,Long.parseLong(p.getProperty( "powerCapacity"))); //No I18N //powerCapacity
    preparedStatementForAdd.setLong(4,Long.parseLong(p.getProperty( "temperatureCapacity"))); //No I18N //temperatureCapacity
    preparedStatementForAdd.setLong(5,Long.parseLong(p.getProperty( "unManageEqPower"))); //No I18N //unManageEqPower
    v.addElement(ps);
    }
    catch(SQLException sqle)
    {
    NmsLogMgr.TOPOERR.fail("Exception setting preparedStatement for DataCenterObject :" ,sqle);//No I18N
    }
    }
    return v;
    }

    /**
    * This method is similar to the above methods. But this is called when the
    * DBInterface is being deleted from the Store.
    *
    */
    public Vector getStatementsForDelete(DBInterface dbObj){
    DataCenterObject obj = (DataCenterObject)dbObj;
    Vector v = super.getStatementsForDelete(dbObj);
    PreparedStatementWrapper ps = null;
    PreparedStatement preparedStatementForDelete = null;
    ps = relapi.fetchPreparedStatement(psIDForDelete);
    preparedStatementForDelete = ps.getPreparedStatement();
    if(preparedStatementForDelete != null){
    try{
    obj.getProperties();
    // The row is deleted by name alone, so only the name has to be set on the object.
    preparedStatementForDelete.setString(1,db2str(obj.getName())); //name
    v.addElement(ps);
    }
    catch(SQLException sqle)
    {
    NmsLogMgr.TOPOERR.fail("Exception setting preparedStatement for DataCenterObject :" ,sqle);//No I18N
    }
    }
    return v;
    }

    /**
    * This method is similar to the above methods. But this is called when the
    * DBInterface is being updated in the Store
    *
    */
    public Vector getStatementsForUpdate(DBInterface dbObj){
    DataCenterObject obj = (DataCenterObject)dbObj;
    Vector v = super.getStatementsForUpdate(dbObj);
    PreparedStatementWrapper ps = null;
    PreparedStatement preparedStatementForUpdate = null;
    ps = relapi.fetchPreparedStatement(psIDForUpdate);
    preparedStatementForUpdate = ps.getPreparedStatement();
    if(preparedStatementForUpdate != null){
    Properties p = obj.getProperties();
    try{
    preparedStatementForUpdate.setString(1,db2str( p.getProperty("name" ))); //No I18N //name
    // The same parse rule as for insert applies: each capacity property must hold a valid long.
    preparedStatementForUpdate.setLong(2,Long.parseLong(p.getProperty( "powerCapacity"))); //No I18N //powerCapacity
    preparedStatementForUpdate.setLong(3,Long.parseLong(p.getProperty( "temperatureCapacity"))); //No I18N //temperatureCapacity
    preparedStatementForUpdate.setLong(4,Long.parseLong(p.getProperty( "unManageEqPower"))); //No I18N //unManageEqPower
    // The WHERE value is read from the same "name" property as the SET value, so the row is
    // matched by the object's current name.
    preparedStatementForUpdate.setString(5,db2str( p.getProperty("name" ))); //No I18N //name
    v.addElement(ps);
    }
    catch(SQLException sqle)
    {
    NmsLogMgr.TOPOERR.fail("Exception setting preparedStatement for DataCenterObject :" ,sqle);//No I18N
    }
    }
    return v;
    }
}
