/*
 * Holds one store's details plus its services and designers. Both lists start empty in the
 * constructor and are filled one JSON object at a time by AddService and AddDesigner.
 */
package com.cq2.cq2reservation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreInfo {
    String  ID;
    String  Name;
    String  City;
    String  Area;
    String  Address;
    String  ImageUrl;
    String  lat;
    String  lng;
    String  distance;
    List<Service>   ServiceList;
    List<Designer>  DesignerList;
    String  openStoreTime;
    String  closeStoreTime;
    String  mapHttp;

    /**
     * code is the value sent when booking and name is the label shown to the user.
     */
    public class Service{
        String  code;
        String  name  ;
    }

    public StoreInfo(String id, String storeName, String city, String area, String address, String latitude, String longitude  , String distances  , String imageUrl
    ,String sOpenTime  ,String sCloseTime  ,  String sMapHttp ){
        ID = id ;
        Name = storeName;
        City = city;
        Area = area;
        Address = address;
        ImageUrl = "http://" + imageUrl;
        lat =  latitude;
        lng = longitude ;
        distance = distances;
        openStoreTime = sOpenTime;
        closeStoreTime = sCloseTime;
        mapHttp = sMapHttp;
        // Lists are created empty so size() and the Add methods work before any data has arrived.
        DesignerList = new ArrayList<Designer>();
        ServiceList = new ArrayList<Service>();
    }

    public   void      AddDesigner( JSONObject obj ) throws JSONException {
        // default rating when none is given
        Double  avg  = 5.0;
        if( !obj.isNull("avgs")) {
            avg = obj.getDouble("avgs");
        }
        DesignerList.add(new Designer(obj.getString("A01"),obj.getString("A02"),obj.getString("A03"),obj.getString("A03N") , "http://"+ obj.getString("C19")  , obj.getString("Gowork")  , avg ) );
    }

    /**
     * Maps "A01" to code and "C01" to name; a missing key throws before anything is added to the
     * list.
     */
    public   void      AddService( JSONObject obj ) throws JSONException {
        Service serv  =  new Service();
        serv.code = obj.getString("A01");
        serv.name = obj.getString("C01");
        ServiceList.add( serv );
    }
}
