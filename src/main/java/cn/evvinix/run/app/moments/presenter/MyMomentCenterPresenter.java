package cn.evvinix.run.app.moments.presenter;

/**
 * 接口-我的新鲜事界面的Presenter
 */
public interface MyMomentCenterPresenter extends BaseMomentPresenter{
}
