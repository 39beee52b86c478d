/*
 * Role identifier and name, read from JSON through Gson field names.
 */
package edu.gallavan.dining.menus.data;

import com.google.gson.annotations.SerializedName;

class Role {

  @SerializedName("RoleId")
  String id;

  @SerializedName("Name")
  String name;
}
