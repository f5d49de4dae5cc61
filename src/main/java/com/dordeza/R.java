package com.dordeza;

public final class R {

  private R() {}

  public static final class drawable {

    private drawable() {}

    public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 2131231045;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 2131231046;
    public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 2131231047;
    public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 2131231048;
    public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 2131231049;
    public static int rn_edit_text_material = 2131231068;
    public static int src_assets_images_torrenlogo = 2131231070;
  }

  public static final class integer {

    private integer() {}

    public static int react_native_dev_server_port = 2131427400;
  }

  public static final class mipmap {

    private mipmap() {}

    public static int ic_launcher = 2131689472;
    public static int ic_launcher_round = 2131689473;
  }

  public static final class raw {

    private raw() {}

    public static int keep = 2131820545;
  }

  public static final class string {

    private string() {}

    public static int app_name = 2131886109;
    public static int react_native_dev_server_ip = 2131886385;
  }

  public static final class style {

    private style() {}

    public static int AppTheme = 2131951629;
  }

  public static final class xml {

    private xml() {}

    public static int network_security_config = 2132082692;
  }
}
