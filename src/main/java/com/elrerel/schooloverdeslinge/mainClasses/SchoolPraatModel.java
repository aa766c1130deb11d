package com.elrerel.schooloverdeslinge.mainClasses;

import com.elrerel.defaultClasses.BaseModel;

/**
 * The app's model; it shares the statics of BaseModel.
 */
public class SchoolPraatModel extends BaseModel {
}
