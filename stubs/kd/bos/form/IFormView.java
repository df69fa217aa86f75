// Stand-in of the form platform: what a plug-in sees of its form.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
    IDataModel getModel();

    <T extends Control> T getControl(String key);

    FormShowParameter getFormShowParameter();

    void showForm(FormShowParameter parameter);

    void showErrorNotification(String message);

    void showTipNotification(String message);

    void showTipNotification(String message, Integer duration);

    void showSuccessNotification(String message);

    void returnDataToParent(Object data);

    void close();

    void updateView(String key);

    void updateView(String key, int row);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void setVisible(Boolean visible, String... keys);

    IFormView getParentView();

    IFormView getViewNoPlugin(String pageId);

    <T> T getService(Class<T> type);

    String getPageId();

    void download(String url);

    void sendFormAction(IFormView view);

    void hideLoading();
}
