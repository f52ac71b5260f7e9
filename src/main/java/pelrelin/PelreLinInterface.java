/*
 * Every method here has an empty body, so calls on an instance have no effect and return nothing.
 */
package pelrelin;

public class PelreLinInterface {

    public void onLogin(String target,String isTalk,int code){

    }

    public void startVoic(String url){

    }

    public void startTalkTo() {

    }

    public void getQuxiaoluyin(){

    }

    public void  stopTalkTo(){

    }
    public void stopPlay(){

    }

    public void GotyeaInterfaceLogin(String userName,String InterfaceName,String inter) {

    }

    public void onLogout(String target,String isTalk,int code){

    }
}
