/*
 * Exit package named "Exit_V1" whose request and response carry no data. It only signals the exit
 * through the package name.
 */
package com.caldara.zpackage.exit;

import com.caldara.zpackage.base.ZPackage;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class zExit_V1 extends ZPackage {
  public static final String NAME = "Exit_V1";
  private zSRequest mRequest = new zSRequest();
  private zSResponse mResponse = new zSResponse();

  @Override
  public String zGetPackageName() {
    return NAME;
  }

  @Override
  public ZRequest zGetRequestPackage() {
    return mRequest;
  }

  @Override
  public ZResponse zGetResponsePackage() {
    return mResponse;
  }

  /**
   * Writes and reads nothing and always returns true, so neither side fails on the stream
   * contents.
   */
  class zSResponse extends ZResponse {

    @Override
    public boolean zSerialize(ObjectOutputStream dos) {
      return true;
    }

    @Override
    public boolean zDeserialize(ObjectInputStream dis) {
      return true;
    }
    
  }
  
  /**
   * Like the response, it has no fields, and zSerialize and zDeserialize both return true.
   */
  class zSRequest extends ZRequest{

    @Override
    public boolean zSerialize(ObjectOutputStream dos) {
      return true;
    }

    @Override
    public boolean zDeserialize(ObjectInputStream dis) {
      return true;
    }
    
  }

}
