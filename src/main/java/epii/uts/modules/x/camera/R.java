package epii.uts.modules.x.camera;

public final  class R {
    private R(){

    }
}
